package com.dordatro.quantumconnect

/** A folder of one account; [remotePath] is its mailbox on the server, blank while it has none. */
data class MailFolder(
    val id: String,
    val accountId: String,
    val name: String,
    val role: String,
    val remotePath: String = "",
    val favored: Boolean = false,
)
