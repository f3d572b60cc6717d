package com.dordatro.quantumconnect

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.Base64
import javax.mail.Flags
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimePart
import javax.mail.internet.MimeUtility

const val FORWARDED_KEYWORD = "\$Forwarded"
private const val MAX_HTML = 600000
private const val MAX_INLINE_IMAGE = 3000000
private const val MAX_INLINE_TOTAL = 8000000

fun roleFrom(name: String): String {
    val lower = name.lowercase()
    return when {
        lower.contains("inbox") -> "inbox"
        lower.contains("sent") -> "sent"
        lower.contains("draft") -> "drafts"
        lower.contains("junk") || lower.contains("spam") -> "junk"
        lower.contains("trash") || lower.contains("deleted") -> "trash"
        lower.contains("archive") -> "archive"
        else -> "custom"
    }
}

private fun parseOne(raw: String): Address {
    val match = Regex("""^\s*(?:"?([^"<>]*)"?\s*)?<([^<>]+)>\s*$""").find(raw.trim())
    return if (match != null) Address(match.groupValues[1].trim().trim('"'), match.groupValues[2].trim())
    else Address("", raw.trim())
}

fun Message.pulled(path: String, uid: String, unread: Boolean, starred: Boolean): PulledLetter {
    val fromRaw = from?.firstOrNull()?.toString() ?: ""

    // Attachment paths index into the structure of the message the body was
    // read from, so remember which object that was.
    var contentMessage: Part = this
    var body = bodyOf()

    // When the body looks under-read (multipart declared, or no text found),
    // re-parse a copy of the message.
    val declaredType = getHeader("Content-Type")?.firstOrNull() ?: ""
    if (body.format != "html" && this is MimeMessage &&
        (declaredType.contains("multipart", true) || body.text.isBlank())) {
        try {
            val fresh = MimeMessage(this)
            val again = fresh.bodyOf()
            if (again.format == "html" || again.text.length > body.text.length) {
                body = again
                contentMessage = fresh
            }
        } catch (_: Exception) { }

        // Still no HTML — scan the raw source for an html body.
        if (body.format != "html") {
            try {
                val out = ByteArrayOutputStream()
                writeTo(out)
                val raw = out.toString(Charsets.ISO_8859_1.name())
                htmlFromSource(raw)?.let { page ->
                    val cap = if (page.length > MAX_HTML) page.take(MAX_HTML) else page
                    val text = body.text.ifBlank { null } ?: htmlToText(cap)
                    body = Body(text, cap, "html")
                }
            } catch (_: Exception) { }
        }
    }

    val toAll = getRecipients(Message.RecipientType.TO)?.map { parseOne(decodeHeader(it.toString())) } ?: emptyList()
    val ccAll = getRecipients(Message.RecipientType.CC)?.map { parseOne(decodeHeader(it.toString())) } ?: emptyList()
    return PulledLetter(
        remoteUid = uid,
        mailbox = path,
        from = parseOne(decodeHeader(fromRaw)),
        to = toAll,
        cc = ccAll,
        subject = subject ?: "(no subject)",
        text = body.text.take(60000),
        date = (sentDate ?: receivedDate)?.toInstant()?.toString() ?: Instant.now().toString(),
        starred = starred,
        unread = unread,
        attachments = attachmentsOf(contentMessage),
        format = body.format,
        html = body.html,
        messageId = getHeader("Message-ID")?.firstOrNull()?.trim() ?: "",
        receiptTo = getHeader("Disposition-Notification-To")?.firstOrNull()
            ?.let { parseOne(decodeHeader(it)).email.trim() } ?: "",
        answered = isSet(Flags.Flag.ANSWERED),
        forwarded = isForwarded()
    )
}

/** Whether the message carries the forwarded keyword among its user flags. */
fun Message.isForwarded(): Boolean =
    try {
        flags.userFlags.any { it.equals(FORWARDED_KEYWORD, true) }
    } catch (_: Exception) {
        false
    }

private fun decodeHeader(raw: String): String =
    try {
        MimeUtility.decodeText(raw)
    } catch (_: Exception) {
        raw
    }

/**
 * Picks the body of a message: the first html part, else the first enriched
 * text part, else the first plain text part. Inline cid images are embedded
 * as data uris.
 */
private fun Part.bodyOf(): Body {
    var plain: String? = null
    var html: String? = null
    var richText: String? = null
    val inlines = mutableMapOf<String, String>()
    var inlineBudget = MAX_INLINE_TOTAL
    fun read(part: Part): String? =
        try {
            part.content?.toString()
        } catch (_: Exception) {
            null
        }
    fun walk(part: Part, depth: Int) {
        if (depth > 12) return
        try {
            val attached = part.disposition.equals("attachment", true)
            when {
                part.isMimeType("multipart/*") -> {
                    val multipart = part.content as? Multipart ?: return
                    for (index in 0 until multipart.count) {
                        walk(multipart.getBodyPart(index), depth + 1)
                    }
                }
                part.isMimeType("message/rfc822") -> Unit
                part.isMimeType("image/*") -> {
                    val id = (part as? MimePart)?.contentID?.trim()?.removePrefix("<")?.removeSuffix(">")
                    if (!id.isNullOrBlank() && inlineBudget > 0) {
                        val bytes = part.inputStream.use { it.readBytes() }
                        if (bytes.size <= MAX_INLINE_IMAGE && bytes.size <= inlineBudget) {
                            inlineBudget -= bytes.size
                            val mime = part.contentType?.substringBefore(";")?.trim()?.lowercase()
                                ?: "image/png"
                            val encoded = Base64.getEncoder().encodeToString(bytes)
                            inlines[id] = "data:$mime;base64,$encoded"
                        }
                    }
                }
                attached -> Unit
                part.isMimeType("text/html") -> { if (html == null) html = read(part) }
                part.isMimeType("text/enriched") || part.isMimeType("text/richtext") -> {
                    if (richText == null) richText = read(part)
                }
                part.isMimeType("text/plain") -> { if (plain == null) plain = read(part) }
                else -> Unit
            }
        } catch (_: Exception) {
            // One bad part must not lose the whole message.
        }
    }
    walk(this, 0)
    html?.let { raw ->
        var page = if (raw.length > MAX_HTML) raw.take(MAX_HTML) else raw
        for ((cid, dataUri) in inlines) {
            page = page.replace("cid:$cid", dataUri, ignoreCase = true)
        }
        val text = plain?.takeIf { it.isNotBlank() } ?: htmlToText(page)
        return Body(text, page, "html")
    }
    richText?.let {
        val page = enrichedToHtml(it)
        val text = plain?.takeIf { body -> body.isNotBlank() } ?: htmlToText(page)
        return Body(text, page, "rich")
    }
    return Body(plain ?: "", "", "text")
}

/** Wraps an html fragment in a full page with default fonts. */
fun wrapOutgoingHtml(fragment: String): String =
    if (fragment.contains("<html", ignoreCase = true)) fragment
    else "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
        "content=\"width=device-width, initial-scale=1\"></head>" +
        "<body style=\"font-family:Arial,Helvetica,sans-serif;font-size:15px;line-height:1.45;\">$fragment</body></html>"

private fun attachmentsOf(message: Part): List<AttachmentMeta> {
    val out = mutableListOf<AttachmentMeta>()
    return try {
        collectAttachments(out, message, "", 0)
        out.take(50)
    } catch (_: Exception) {
        emptyList()
    }
}

/** Walks the part tree with index paths. Parts marked as attachments, named
 *  parts, embedded messages, sounds and videos are listed; inline cid images
 *  and unnamed parts are not. */
private fun collectAttachments(out: MutableList<AttachmentMeta>, part: Part, path: String, depth: Int) {
    if (depth > 12) return
    if (part.isMimeType("multipart/*")) {
        val multipart = part.content as? Multipart ?: return
        for (index in 0 until multipart.count) {
            collectAttachments(out, multipart.getBodyPart(index), if (path.isEmpty()) "$index" else "$path/$index", depth + 1)
        }
        return
    }
    if (path.isEmpty()) return // a plain single-part message is not an attachment
    val disposition = part.disposition?.lowercase()
    val rawName = part.fileName?.let { decodeHeader(it) }
    val contentId = (part as? MimePart)?.contentID
    val isInlineImage = part.isMimeType("image/*") && !contentId.isNullOrBlank() && disposition != "attachment"
    val media = part.isMimeType("audio/*") || part.isMimeType("video/*")
    val notable = disposition == "attachment" || (!rawName.isNullOrBlank() && !isInlineImage) ||
        part.isMimeType("message/rfc822") || media
    if (!notable || isInlineImage) return
    val type = part.contentType?.substringBefore(";")?.trim()?.lowercase() ?: "application/octet-stream"
    val name = rawName?.takeIf { it.isNotBlank() }
        ?: when {
            type == "message/rfc822" -> "attached-letter.eml"
            type.startsWith("audio/") -> "sound." + type.substringAfter('/').substringBefore(';').removePrefix("x-").ifBlank { "audio" }
            type.startsWith("video/") -> "video." + type.substringAfter('/').substringBefore(';').removePrefix("x-").ifBlank { "video" }
            else -> "attachment"
        }
    val size = part.size.coerceAtLeast(0)
    out.add(AttachmentMeta(name = name, size = size, type = type, part = path))
}

/** Walks the same tree, same indices — so part "0/2/1" still means what it
 *  meant when the metadata was handed out. */
fun Part.partAt(path: String): Part? {
    if (path.isBlank()) return null
    var current: Part = this
    for (step in path.split('/')) {
        val index = step.toIntOrNull() ?: return null
        val multipart = current.content as? Multipart ?: return null
        if (index !in 0 until multipart.count) return null
        current = multipart.getBodyPart(index)
    }
    return current
}
