/*
 * Speaks CalDAV over CalHttp by building XML request bodies as strings, sending them with
 * http.send and reading multistatus replies through DavXml. Every reply passes through check,
 * which turns 401/403 into CalendarAuthException and other failing codes into
 * CalendarServerException. Setup calls discover for the home-set URL, then calendars on that URL.
 * Sync then reads with objects and get, and writes with put and delete, all against the URLs those
 * calls returned. Hrefs in replies are resolved against the URL the reply actually came from, and
 * the class keeps no state beyond the http client.
 */
package com.dordatro.quantumconnect

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.w3c.dom.Element

/*
 * The handful of DAV conversations a calendar sync needs, spoken over CalHttp:
 * find the home set, list the calendars, list/get/put/delete objects.
 * Pure protocol glue: no storage, no event semantics.
 */
internal class CalDav(private val http: CalHttp) {

    /**
     * Content type sent with every XML body, for both PROPFIND and REPORT.
     */
    private val xml = "application/xml; charset=utf-8"

    private fun check(reply: HttpReply, what: String): HttpReply {
        // Auth codes are tested first so that a credentials problem gets its own exception type,
        // which discover relies on to stop searching.
        if (reply.code == 401 || reply.code == 403)
            throw CalendarAuthException(
                "The calendar server didn't accept the user name or password. " +
                "Many providers (iCloud, Yahoo) need an app password here, the same one your mail uses."
            )
        // 207 Multi-Status is let through explicitly, whatever reply.ok says about it.
        if (reply.code != 207 && !reply.ok)
            throw CalendarServerException("The calendar server answered $what with HTTP ${reply.code}.", reply.code)
        return reply
    }

    private fun propfind(url: String, depth: String, props: String): HttpReply {
        // The prefixes declared here (d, c, a) are the ones the callers' prop fragments use, so a
        // fragment with an undeclared prefix would make the XML invalid.
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" " +
            "xmlns:a=\"http://apple.com/ns/ical/\" xmlns:cs=\"http://calendarserver.org/ns/\">" +
            "<d:prop>$props</d:prop></d:propfind>"
        return check(http.send("PROPFIND", url, mapOf("Depth" to depth), body, xml), "a request for calendar details")
    }

    /** Full URL: the trimmed input, with https:// in front when it has no http(s) scheme. */
    fun normalize(input: String): String {
        val t = input.trim()
        return if (t.startsWith("http://", true) || t.startsWith("https://", true)) t else "https://$t"
    }

    private fun resolve(base: String, href: String): String =
        java.net.URI(base).resolve(href.trim()).toString()

    private fun origin(url: String): String {
        val u = java.net.URI(url)
        return "${u.scheme}://${u.authority}"
    }

    /**
     * Step 1-2: the calendar home-set the server offered. The typed address is
     * asked first, then the well-known path and the server root.
     */
    fun discover(input: String): String {
        val start = normalize(input)
        val candidates = listOf(start, "${origin(start)}/.well-known/caldav", "${origin(start)}/").distinct()
        var lastProblem: Exception? = null
        for (candidate in candidates) {
            try {
                val answer = propfind(
                    candidate, "0",
                    "<d:current-user-principal/><c:calendar-home-set/><d:resourcetype/>"
                )
                // An empty multistatus is not an error here; the next candidate is tried.
                val first = DavXml.responses(answer.body).firstOrNull() ?: continue
                // The answer's own URL wins over `candidate`: relative hrefs
                // are relative to where we ended up, not where we started.
                val base = answer.url
                val home = DavXml.innerHref(first.prop(DavXml.CALDAV, "calendar-home-set"))
                // A home set offered directly ends discovery at once.
                if (!home.isNullOrBlank()) return resolve(base, home)
                // Two-step providers answer just the principal: take that URL
                // (resolved against where it was asked) and ask it for the
                // home set, one bounded round-trip, no loop.
                val principal = DavXml.innerHref(first.prop(DavXml.DAV, "current-user-principal"))
                if (!principal.isNullOrBlank()) {
                    val principalUrl = resolve(base, principal)
                    val deeper = propfind(principalUrl, "0", "<c:calendar-home-set/>")
                    val home2 = DavXml.innerHref(
                        DavXml.responses(deeper.body).firstOrNull()
                            ?.prop(DavXml.CALDAV, "calendar-home-set")
                    )
                    // Resolved against the principal reply's own URL, which may differ from
                    // principalUrl after redirects.
                    if (!home2.isNullOrBlank()) return resolve(deeper.url, home2)
                }
            } catch (auth: CalendarAuthException) {
                // Rethrown so that a wrong password is not retried against the other candidates
                // and then reported as "no calendars".
                throw auth
            } catch (e: Exception) {
                // Only the last failure is kept, and its message is appended to the final error.
                lastProblem = e
            }
        }
        // Reached when every candidate failed or offered neither a home set nor a principal that
        // led to one.
        throw CalendarServerException(
            "No calendars were found at that address." +
            (lastProblem?.message?.let { " ($it)" } ?: "") +
            " Check the server address; your provider's help pages list it."
        )
    }

    /** Step 3: the calendar collections under the home set. */
    fun calendars(home: String): List<RemoteCalendar> {
        // Depth 1 returns the home collection and its direct children; entries without a calendar
        // resourcetype, the home itself included, are dropped below.
        val answer = propfind(
            home, "1",
            "<d:resourcetype/><d:displayname/><a:calendar-color/><c:supported-calendar-component-set/>" +
            "<d:current-user-privilege-set/>"
        )
        return DavXml.responses(answer.body).mapNotNull { m ->
            val resourcetype = m.prop(DavXml.DAV, "resourcetype") ?: return@mapNotNull null
            if (DavXml.children(resourcetype, DavXml.CALDAV, "calendar").isEmpty()) return@mapNotNull null
            // Tasks-only calendars are not something this app shows.
            val comps = m.prop(DavXml.CALDAV, "supported-calendar-component-set")
            if (comps != null) {
                val types = DavXml.children(comps, DavXml.CALDAV, "comp").map { it.getAttribute("name").uppercase() }
                // A missing or empty component set is taken to allow events.
                if (types.isNotEmpty() && "VEVENT" !in types) return@mapNotNull null
            }
            val privileges = m.prop(DavXml.DAV, "current-user-privilege-set")
            // A missing privilege set counts as writable; otherwise any DAV element named write,
            // write-content, all or bind at any depth inside it grants writing.
            val writable = privileges == null || (0 until privileges.getElementsByTagNameNS(DavXml.DAV, "*").length).any {
                val node = privileges.getElementsByTagNameNS(DavXml.DAV, "*").item(it)
                (node as Element).localName in setOf("write", "write-content", "all", "bind")
            }
            // The href is resolved against the reply's URL, like the hrefs in discover.
            val url = resolve(answer.url, m.href)
            val raw = m.text(DavXml.DAV, "displayname")
            // Without a display name, the text after the last slash of the URL is used.
            val name = if (raw.isNullOrBlank()) url.substringAfterLast('/') else raw
            RemoteCalendar(url, name, parseCalendarColor(m.text(DavXml.APPLE, "calendar-color")), writable)
        }
    }

    // ---- objects --------------------------------------------------------

    private fun stamp(at: Instant): String =
        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(at.atZone(ZoneOffset.UTC))

    /** The server's objects whose occurrences overlap [from, to). */
    fun objects(calendarUrl: String, from: Instant, to: Instant): List<DavObject> {
        // Both bounds are formatted in UTC as yyyyMMdd'T'HHmmss'Z', the form the time-range filter
        // takes.
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            "<d:prop><d:getetag/><c:calendar-data/></d:prop>" +
            "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">" +
            "<c:time-range start=\"${stamp(from)}\" end=\"${stamp(to)}\"/>" +
            "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>"
        val answer = check(http.send("REPORT", calendarUrl, mapOf("Depth" to "1"), body, xml), "the event list")
        val responses = DavXml.responses(answer.body)
        // Servers may return calendar-data inline; these entries become objects directly.
        val withData = responses.filter { !it.text(DavXml.CALDAV, "calendar-data").isNullOrBlank() }
        val objects = withData.map {
            DavObject(resolve(answer.url, it.href), it.text(DavXml.DAV, "getetag"),
                it.text(DavXml.CALDAV, "calendar-data"))
        }
        // Responses without inline data (other than the collection itself)
        // are fetched by multiget.
        val missing = responses.filter {
            // The collection's own entry is recognised by its href equalling the path of
            // calendarUrl, compared as raw strings.
            it.text(DavXml.CALDAV, "calendar-data").isNullOrBlank() &&
                it.href.isNotBlank() && it.href != java.net.URI(calendarUrl).path
        }.map { it.href }
        // The second REPORT is sent only when some entries lacked data.
        return objects + if (missing.isEmpty()) emptyList() else multiget(calendarUrl, missing)
    }

    private fun multiget(calendarUrl: String, hrefs: List<String>): List<DavObject> {
        // Hrefs are escaped because they go into XML element text.
        val list = hrefs.joinToString("") { "<d:href>${escapeXml(it)}</d:href>" }
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<c:calendar-multiget xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            "<d:prop><d:getetag/><c:calendar-data/></d:prop>$list</c:calendar-multiget>"
        val answer = check(http.send("REPORT", calendarUrl, mapOf("Depth" to "1"), body, xml), "the event list")
        return DavXml.responses(answer.body).mapNotNull {
            val data = it.text(DavXml.CALDAV, "calendar-data")
            // Entries that still carry no data are dropped without error.
            if (data.isNullOrBlank()) null
            else DavObject(resolve(answer.url, it.href), it.text(DavXml.DAV, "getetag"), data)
        }
    }

    fun get(url: String): DavObject {
        val answer = check(http.send("GET", url, mapOf("Accept" to "text/calendar"), null, null), "a request for one event")
        // A reply without an ETag header gives an empty etag rather than null.
        return DavObject(url, answer.header("etag") ?: "", answer.body)
    }

    /**
     * Returns the new etag. With [create] the server refuses to overwrite;
     * otherwise a non-blank [etag] makes a lost race fail loudly.
     */
    fun put(url: String, data: String, etag: String?, create: Boolean): String {
        val headers = mutableMapOf<String, String>()
        // On create, If-None-Match "*" makes the server reject an existing object. On update,
        // If-Match is sent only with a non-blank etag; otherwise the PUT overwrites
        // unconditionally.
        if (create) headers["If-None-Match"] = "*" else if (!etag.isNullOrBlank()) headers["If-Match"] = etag
        val answer = http.send("PUT", url, headers, data, "text/calendar; charset=utf-8")
        // 412 is checked before check() so that a lost race gets its own message instead of the
        // generic HTTP error.
        if (answer.code == 412) throw CalendarServerException(
            "The event was changed somewhere else first.", 412
        )
        check(answer, "saving an event")
        // Blank when the server sends no ETag, so callers must treat "" as unknown.
        return answer.header("etag") ?: ""
    }

    fun delete(url: String) {
        val answer = http.send("DELETE", url, emptyMap(), null, null)
        // 404 and 410 count as already deleted, so deleting the same URL twice does not throw.
        if (answer.code != 404 && answer.code != 410) check(answer, "deleting an event")
    }
}
