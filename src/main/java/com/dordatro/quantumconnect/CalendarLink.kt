package com.dordatro.quantumconnect

/** Turns a pasted calendar link into an https:// URL: webcal:// and webcals://
    become https://, and a link without a scheme gets https:// in front. */
object CalendarLink {
    fun normalize(input: String): String {
        val t = input.trim()
        return when {
            t.startsWith("webcal://", ignoreCase = true) -> "https://" + t.substring(9)
            t.startsWith("webcals://", ignoreCase = true) -> "https://" + t.substring(10)
            t.startsWith("http://", ignoreCase = true) ||
                t.startsWith("https://", ignoreCase = true) -> t
            else -> "https://$t"
        }
    }

    /** Fetch and validate a subscription feed, classifying the failure:
        auth walls and server problems are different talk. */
    fun fetch(http: CalHttp, url: String): String {
        val reply = http.send("GET", normalize(url),
            mapOf("Accept" to "text/calendar, */*"), null, null)
        when {
            // Checked before ok so an auth wall gets its own exception rather than the generic
            // server one.
            reply.code == 401 || reply.code == 403 ->
                throw CalendarAuthException("That calendar link needs a sign-in, so it can't be subscribed to here.")
            !reply.ok ->
                throw CalendarServerException("The calendar link answered with HTTP ${reply.code}.", reply.code)
        }
        // Even a successful reply is rejected unless its body looks like iCalendar.
        if (!ICal.looksLikeCalendar(reply.body)) {
            throw CalendarServerException("That link isn't a calendar (.ics) file.")
        }
        return reply.body
    }

    /** The calendar's own name, when the feed carries one. */
    fun nameOf(text: String): String =
        ICal.unfold(text).firstOrNull { it.startsWith("X-WR-CALNAME", ignoreCase = true) }
            ?.let { ICal.parseProp(it)?.value }?.let { ICal.unescape(it) } ?: ""
}
