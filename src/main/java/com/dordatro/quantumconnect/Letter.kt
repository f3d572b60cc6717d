package com.dordatro.quantumconnect

/**
 * Equality and hashCode cover every field, so two letters differing only in a server flag are
 * unequal; changes go through copy(). Only id, accountId, folderId, from, subject, text and date
 * lack defaults; the rest default to empty, false, or "text" for format.
 */
data class Letter(
    val id: String,
    val accountId: String,
    val folderId: String,
    val from: Address,
    val to: List<Address> = emptyList(),
    val cc: List<Address> = emptyList(),
    val subject: String,
    val text: String,
    val date: String,
    val unread: Boolean = false,
    val starred: Boolean = false,
    val flagged: Boolean = false,
    val attachments: List<AttachmentMeta> = emptyList(),
    val remoteUid: String = "",
    val format: String = "text",
    val html: String = "",
    val bcc: List<Address> = emptyList(),
    val messageId: String = "",
    val serverFolder: String = "",
    val serverSeen: Boolean = false,
    val serverFlagged: Boolean = false,
    val receiptTo: String = "",
    val receiptDone: Boolean = false,
    // Reply/Forward action state kept by the app, with when each happened.
    val answered: Boolean = false,
    val forwarded: Boolean = false,
    val answeredAt: String = "",
    val forwardedAt: String = "",
    // Server-side \Answered / \Forwarded. Independent of the user-local pair
    // above.
    val serverAnswered: Boolean = false,
    val serverForwarded: Boolean = false,
    // True once the full body is kept locally.
    val bodyKept: Boolean = false,
    // Outbox state for a message still to be sent.
    val sendAt: String = "",
    val sendError: String = "",
    // The original letter an outgoing message replies to or forwards, and
    // how; "" for a new message.
    val sendSourceId: String = "",
    val sendSourceKind: String = ""
)
