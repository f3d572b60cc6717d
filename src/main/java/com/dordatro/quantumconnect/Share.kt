/*
 * Parses mailto: URIs into recipients, subject and body, and screens incoming share uris.
 * parseMailto splits the path from the query and sends each value through decodeMailtoPart, either
 * directly or via mailtoAddresses.
 */
package com.dordatro.quantumconnect

import android.net.Uri
import java.net.URLDecoder

/** Split a mailto: URI into its parts (address + To/Cc/Bcc/Subject/Body). */
fun parseMailto(raw: String): MailtoParts {
    // The scheme match ignores case; any other input yields empty parts.
    if (!raw.startsWith("mailto:", true)) return MailtoParts()
    val rest = raw.substring("mailto:".length)
    val path = rest.substringBefore('?')
    val query = if (rest.contains('?')) rest.substringAfter('?') else ""
    var to = mailtoAddresses(path)
    var cc: List<String> = emptyList()
    var bcc: List<String> = emptyList()
    var subject = ""
    var body = ""
    for (pair in query.split('&').filter { it.isNotBlank() }) {
        val key = pair.substringBefore('=').lowercase()
        val value = pair.substringAfter('=', "")
        // Repeated to/cc/bcc keys accumulate, a repeated subject or body keeps the last value, and
        // other keys are ignored.
        when (key) {
            "to" -> to = to + mailtoAddresses(value)
            "cc" -> cc = cc + mailtoAddresses(value)
            "bcc" -> bcc = bcc + mailtoAddresses(value)
            "subject" -> subject = decodeMailtoPart(value)
            "body" -> body = decodeMailtoPart(value).replace("\r\n", "\n")
        }
    }
    // distinct drops exact duplicates only, so case variants of one address both remain.
    return MailtoParts(to.distinct(), cc.distinct(), bcc.distinct(), subject, body)
}

private fun decodeMailtoPart(s: String): String = try {
    // URLDecoder treats '+' as a space; escape it first so a literal '+' survives.
    URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
} catch (_: Exception) {
    // Malformed escapes fall back to the undecoded text.
    s
}

/** Split a comma/semicolon separated list into trimmed tokens that contain '@'. */
private fun mailtoAddresses(s: String): List<String> =
    decodeMailtoPart(s).split(',', ';').map { it.trim() }.filter { it.contains('@') }

/**
 * Whether an incoming share [uri] is a content uri served by a provider other
 * than this app's own [ownAuthority].
 */
fun acceptableShareUri(uri: Uri?, ownAuthority: String): Boolean {
    // Rejects null and non-content uris, then any uri whose authority matches ownAuthority
    // regardless of case.
    if (uri == null || !uri.scheme.equals("content", ignoreCase = true)) return false
    return !uri.authority.equals(ownAuthority, ignoreCase = true)
}
