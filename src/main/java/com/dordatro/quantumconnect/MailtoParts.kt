package com.dordatro.quantumconnect

/** The parts of a mailto: URI. */
data class MailtoParts(
    val to: List<String> = emptyList(),
    val cc: List<String> = emptyList(),
    val bcc: List<String> = emptyList(),
    val subject: String = "",
    val body: String = "",
)
