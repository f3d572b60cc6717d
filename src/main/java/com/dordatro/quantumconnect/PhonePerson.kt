/*
 * Holds a contact's details; detail shows the first email and first phone joined by a dot.
 */
package com.dordatro.quantumconnect

data class PhonePerson(
    val contactId: Long,
    val name: String,
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val company: String = "",
    val notes: String = "",
) { val detail: String get() = (emails.take(1) + phones.take(1)).joinToString("  ·  ") }
