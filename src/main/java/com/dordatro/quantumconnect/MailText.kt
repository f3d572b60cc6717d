package com.dordatro.quantumconnect

import android.text.Html
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import javax.mail.internet.MimeUtility

/** Paper name to the colour the letter is shown on. */
val PAPER_COLORS = mapOf(
    "white" to "#FFFFFF", "cream" to "#FBF8F2", "sand" to "#F3E9D2", "mist" to "#EEF2F3",
)

private val INERT = Regex("(?is)<(head|script|style|title)\\b.*?</\\1\\s*>")

/** Readable plain text of an HTML body: blocks break lines, tags go, entities are decoded. */
fun htmlToText(html: String): String =
    Html.fromHtml(html.replace(INERT, ""), Html.FROM_HTML_MODE_LEGACY).toString()
        .replace("\uFFFC", "").replace('\u00A0', ' ')
        .replace(Regex("[ \\t]+\\n"), "\n").replace(Regex("\\n{3,}"), "\n\n").trim()

private fun escapeHtml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * text/enriched (RFC 1896) as HTML. "<<" is a literal "<"; outside nofill a lone line break is a
 * space and n breaks in a row give n-1.
 */
fun enrichedToHtml(text: String): String {
    val src = text.replace("\r\n", "\n")
    val out = StringBuilder()
    val open = ArrayDeque<String>()
    var nofill = 0
    var i = 0
    while (i < src.length) {
        val c = src[i]
        when {
            c == '<' && src.startsWith("<<", i) -> { out.append("&lt;"); i += 2 }
            c == '<' -> {
                val end = src.indexOf('>', i).takeIf { it > 0 } ?: src.length
                val raw = src.substring(i + 1, end).trim().lowercase()
                i = end + 1
                val closing = raw.startsWith("/")
                val name = raw.removePrefix("/")
                if (closing) {
                    if (name == "nofill") nofill--
                    if (open.isNotEmpty()) out.append(open.removeLast())
                    continue
                }
                // A stray <param> is dropped with its text.
                if (name == "param") {
                    i = (src.indexOf("</param>", i, ignoreCase = true).takeIf { it >= 0 } ?: src.length) + 8
                    continue
                }
                // A command that takes a parameter reads it from the <param> right after it.
                var param = ""
                if (src.startsWith("<param>", i, ignoreCase = true)) {
                    val stop = src.indexOf("</param>", i, ignoreCase = true).takeIf { it >= 0 } ?: src.length
                    param = src.substring(i + 7, stop).replace(Regex("[^#A-Za-z0-9 ,.-]"), "")
                    i = (stop + 8).coerceAtMost(src.length)
                }
                val (tag, close) = when (name) {
                    "bold" -> "<b>" to "</b>"
                    "italic" -> "<i>" to "</i>"
                    "underline" -> "<u>" to "</u>"
                    "fixed" -> "<tt>" to "</tt>"
                    "bigger" -> "<big>" to "</big>"
                    "smaller" -> "<small>" to "</small>"
                    "center" -> "<div style=\"text-align:center\">" to "</div>"
                    "flushleft" -> "<div style=\"text-align:left\">" to "</div>"
                    "flushright" -> "<div style=\"text-align:right\">" to "</div>"
                    "flushboth" -> "<div style=\"text-align:justify\">" to "</div>"
                    "excerpt" -> "<blockquote>" to "</blockquote>"
                    "color" -> "<span style=\"color:$param\">" to "</span>"
                    "fontfamily" -> "<span style=\"font-family:$param\">" to "</span>"
                    "nofill" -> { nofill++; "<pre>" to "</pre>" }
                    else -> "" to ""
                }
                out.append(tag)
                open.addLast(close)
            }
            c == '\n' -> {
                var n = 0
                while (i < src.length && src[i] == '\n') { n++; i++ }
                out.append(if (nofill > 0) "\n".repeat(n) else if (n == 1) " " else "<br>".repeat(n - 1))
            }
            else -> { out.append(escapeHtml(c.toString())); i++ }
        }
    }
    while (open.isNotEmpty()) out.append(open.removeLast())
    return out.toString()
}

/** A stored letter's styles and body, with scripts, event handlers and other active content gone. */
fun sanitizeHtml(html: String): CleanHtml {
    val styles = Regex("(?is)<style\\b[^>]*>(.*?)</style\\s*>").findAll(html)
        .joinToString("\n") { it.groupValues[1].trim() }.replace(Regex("(?i)</?style"), "")
    val inner = Regex("(?is)<body\\b[^>]*>(.*?)(</body\\s*>|$)").find(html)?.groupValues?.get(1)
        ?: html.replace(Regex("(?is)<head\\b.*?</head\\s*>"), "")
    val body = inner
        .replace(Regex("(?is)<(script|style|iframe|object|embed|applet|frameset|noscript|template)\\b.*?</\\1\\s*>"), "")
        .replace(Regex("(?is)</?(script|style|iframe|object|embed|applet|frame|frameset|base|meta|link|form|html|body|head)\\b[^>]*>"), "")
        .replace(Regex("(?i)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)"), "")
        .replace(Regex("(?i)(href|src|action|formaction|xlink:href)\\s*=\\s*([\"']?)\\s*(javascript|vbscript|data:text/html)[^\"'\\s>]*\\2"), "$1=\"#\"")
    return CleanHtml(styles, body)
}

/** The text/html part found in a message's raw source, its transfer encoding undone; null without one. */
fun htmlFromSource(raw: String): String? {
    val text = raw.replace("\r\n", "\n")
    val at = Regex("(?im)^content-type:[ \\t]*text/html").find(text) ?: return null
    val headStart = text.lastIndexOf("\n\n", at.range.first).let { if (it < 0) 0 else it + 2 }
    val headEnd = text.indexOf("\n\n", at.range.first).takeIf { it >= 0 } ?: return null
    val head = text.substring(headStart, headEnd).replace(Regex("\\n[ \\t]+"), " ")
    val boundary = Regex("(?i)boundary=\"?([^\";\\n]+)").findAll(text.substring(0, headStart)).lastOrNull()?.groupValues?.get(1)
    val bodyEnd = boundary?.let { text.indexOf("\n--$it", headEnd).takeIf { e -> e >= 0 } } ?: text.length
    val body = text.substring(headEnd + 2, bodyEnd)
    val encoding = Regex("(?im)^content-transfer-encoding:[ \\t]*([\\w-]+)").find(head)?.groupValues?.get(1) ?: "7bit"
    val charset = Regex("(?i)charset=\"?([\\w.:-]+)").find(head)?.groupValues?.get(1) ?: "utf-8"
    val bytes = MimeUtility.decode(ByteArrayInputStream(body.toByteArray(Charsets.ISO_8859_1)), encoding.lowercase()).readBytes()
    return String(bytes, runCatching { Charset.forName(MimeUtility.javaCharset(charset)) }.getOrDefault(Charsets.UTF_8))
}

/** The header block of a message's text, up to the first empty line. */
fun headerSection(text: String): String = text.replace("\r\n", "\n").substringBefore("\n\n").trimEnd()

/** The header lines this phone knows of a letter, for one with no server copy. */
fun knownHeaders(letter: Letter): String = listOf(
    "From" to joinAddresses(listOf(letter.from)), "To" to joinAddresses(letter.to),
    "Cc" to joinAddresses(letter.cc), "Bcc" to joinAddresses(letter.bcc),
    "Subject" to letter.subject, "Date" to letter.date, "Message-ID" to letter.messageId,
).filter { it.second.isNotBlank() }.joinToString("\n") { "${it.first}: ${it.second}" }
