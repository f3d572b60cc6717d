package com.dordatro.quantumconnect

/** "#RRGGBB"/"#RRGGBBAA" to ARGB; 0L when absent or garbled. */
fun parseCalendarColor(text: String): Long {
    val hex = text.trim().removePrefix("#")
    return try {
        when (hex.length) {
            // Alpha is forced opaque, e.g. "#336699" gives 0xFF336699.
            6 -> 0xFF000000L or hex.toLong(16)
            8 -> 0xFF000000L or hex.substring(0, 6).toLong(16) // #RRGGBBAA drops its alpha
            else -> 0L
        }
    } catch (e: Exception) { 0L }
}

/**
 * & is replaced first so the entities added afterwards are not escaped again.
 */
fun escapeXml(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** True for Google Calendar iCal feed links (http(s):// or webcal(s)://). */
fun isGoogleCalendarLink(url: String): Boolean =
    Regex("""(?i)^(https?|webcals?)://(calendar|www)\.google\.com/calendar/ical/""").containsMatchIn(url.trim())
