package com.dordatro.quantumconnect

/**
 * phones, company and notes may be empty, and group defaults to "Other".
 */
data class Contact(
    val id: String,
    val name: String,
    // Every address the contact can be reached at.
    val emails: List<String>,
    val phones: List<String> = emptyList(),
    val company: String = "",
    val notes: String = "",
    val group: String = "Other",
)
