package com.dordatro.quantumconnect

/** A message to be sent (pure data). */
data class Outgoing(
    val accountId: String,
    val to: String,
    val cc: String,
    val bcc: String,
    val subject: String,
    val format: String,
    val text: String,
    val html: String,
    val replacesId: String? = null,
    val attachments: List<AttachmentMeta> = emptyList(),
    val sourceId: String? = null,
    val sourceKind: String = "",
)
