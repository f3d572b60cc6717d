package com.dordatro.quantumconnect

/** A letter pulled from a remote mailbox. */
data class PulledLetter(
    val remoteUid: String,
    val mailbox: String,
    val from: Address,
    val to: List<Address>,
    val cc: List<Address>,
    val subject: String,
    val text: String,
    val date: String,
    val unread: Boolean,
    val starred: Boolean,
    val attachments: List<AttachmentMeta>,
    val format: String = "text",
    val html: String = "",
    val messageId: String = "",
    val receiptTo: String = "",
    /** Whether the letter is marked answered. */
    val answered: Boolean = false,
    /** Whether the letter is marked forwarded. */
    val forwarded: Boolean = false,
)
