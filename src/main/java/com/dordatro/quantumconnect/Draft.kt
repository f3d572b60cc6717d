package com.dordatro.quantumconnect

/**
 * An outgoing message being composed — everything needed to send it.
 */
data class Draft(
    val accountId: String,
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val format: String? = null,
    val bodyText: String? = null,
    val bodyHtml: String? = null,
    val quoteText: String = "",
    val quoteHtml: String = "",
    val replacesId: String? = null,
    val title: String = "New letter",
    val attachments: List<AttachmentMeta> = emptyList(),
    val intro: String = "",
    val sourceId: String? = null,
    val sourceKind: String = "",
    val scheduledAt: String = "",
    val sendError: String = "",
)
