/*
 * Wraps the Microsoft Graph calendar endpoints over an injected CalHttp: listing calendars,
 * reading events in a time window, and creating, updating or deleting events. Every request goes
 * through call, which asks for UTC times, turns 401/403 into CalendarAuthException and other
 * failures into CalendarServerException, and parses the reply as JSON. events walks the
 * calendarView pages into GraphEvent values holding UTC instants and dates, and body does the
 * reverse for ICal.EventFields. All-day events carry an exclusive end date in both directions.
 */
package com.dordatro.quantumconnect

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Microsoft Graph calendar API over a [CalHttp]. */
class GraphCalendar(private val http: CalHttp) {
    private val root = "https://graph.microsoft.com/v1.0"

    private fun call(method: String, url: String, body: JSONObject? = null): JSONObject {
        // The Prefer header makes Graph report times in UTC, which graphTime relies on when it
        // reads the wall-clock text as UTC.
        val headers = mapOf("Accept" to "application/json", "Prefer" to "outlook.timezone=\"UTC\"")
        val r = http.send(method, url, headers, body?.toString(),
            if (body != null) "application/json" else null)
        // Auth failures are checked first so they raise the auth exception rather than the generic
        // server one.
        if (r.code == 401 || r.code == 403) {
            throw CalendarAuthException("Microsoft didn't allow calendar access. Open Calendars and sign in with Microsoft again.")
        }
        // Deleting an event that is already gone counts as success.
        if (r.code == 404 && method == "DELETE") return JSONObject()
        if (!r.ok) {
            // The body may not be JSON or may lack error.message, so any parse failure gives an
            // empty message and the HTTP-code text is used instead.
            val msg = runCatching { JSONObject(r.body).optJSONObject("error")?.optString("message") }
                .getOrNull().orEmpty()
            throw CalendarServerException(
                msg.ifBlank { "Microsoft's calendar service answered with HTTP ${r.code}." }, r.code)
        }
        // An empty reply, such as one from PATCH or DELETE, becomes an empty object instead of a
        // parse error.
        return if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
    }

    fun calendars(): List<RemoteCalendar> {
        // Reads one page of at most 100 calendars; nextLink is not followed here.
        val j = call("GET", "$root/me/calendars?\$select=id,name,hexColor,canEdit&\$top=100")
        val arr = j.optJSONArray("value") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            // A missing canEdit is treated as editable.
            RemoteCalendar(
                c.optString("id"),
                c.optString("name"),
                parseCalendarColor(c.optString("hexColor")),
                c.optBoolean("canEdit", true),
            )
        }
    }

    /** A Graph dateTime (UTC, with fractional seconds) as a UTC wall-clock LocalDateTime. */
    private fun graphTime(dateTime: String): LocalDateTime =
        LocalDateTime.parse(dateTime.take(19))

    fun events(calendarId: String, from: Instant, to: Instant): List<GraphEvent> {
        val out = mutableListOf<GraphEvent>()
        // Instant.toString gives ISO-8601 UTC text, and enc escapes its colons for the query
        // string.
        var url: String? = "$root/me/calendars/${enc(calendarId)}/calendarView" +
            "?startDateTime=${enc(from.toString())}&endDateTime=${enc(to.toString())}" +
            "&\$top=200&\$select=id,subject,start,end,isAllDay,location,bodyPreview,type," +
            "reminderMinutesBeforeStart,isReminderOn,changeKey,isCancelled"
        var pages = 0
        // The post-increment lets the checks pass for pages 0 to 29, so at most 30 requests are
        // made even if nextLink keeps coming.
        while (url != null && pages++ < 30) {
            val j = call("GET", url)
            val arr = j.optJSONArray("value") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                // Cancelled events are dropped and never reach the caller.
                if (e.optBoolean("isCancelled", false)) continue
                // getJSONObject throws if start or end is missing, which fails the whole fetch.
                val s = graphTime(e.getJSONObject("start").optString("dateTime"))
                val en = graphTime(e.getJSONObject("end").optString("dateTime"))
                val allDay = e.optBoolean("isAllDay", false)
                out.add(GraphEvent(
                    id = e.optString("id"),
                    subject = e.optString("subject"),
                    location = e.optJSONObject("location")?.optString("displayName") ?: "",
                    preview = e.optString("bodyPreview"),
                    allDay = allDay,
                    start = s.toInstant(ZoneOffset.UTC),
                    end = en.toInstant(ZoneOffset.UTC),
                    startDate = s.toLocalDate(),
                    endDateExclusive = en.toLocalDate(),   // Graph: all-day end is exclusive N+1
                    repeats = e.optString("type") in setOf("occurrence", "exception"),
                    reminder = if (e.optBoolean("isReminderOn", false))
                        e.optInt("reminderMinutesBeforeStart", 15) else null,
                    changeKey = e.optString("changeKey"),
                ))
            }
            // optString returns an empty string when there is no nextLink, so a blank value ends
            // the loop; a present link is a full URL used as is.
            url = j.optString("@odata.nextLink").takeIf { it.isNotBlank() }
        }
        return out
    }

    private fun body(f: ICal.EventFields): JSONObject {
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        // For a one-day all-day event on date D, this sends D at 00:00:00 through D+1 at 00:00:00.
        val (sTxt, eTxt) = if (f.allDay) {       // Graph wants the exclusive N+1 end for all-day
            f.startDate.atStartOfDay().format(fmt) to f.endDateExclusive.atStartOfDay().format(fmt)
        } else {
            // Formatting at UTC drops the offset and fractional seconds, and the separate timeZone
            // "UTC" field tells Graph how to read the text.
            f.start.atZone(ZoneOffset.UTC).format(fmt) to f.end.atZone(ZoneOffset.UTC).format(fmt)
        }
        // A null reminder sends isReminderOn false with 0 minutes, and empty place and notes are
        // still sent.
        return JSONObject()
            .put("subject", f.title)
            .put("isAllDay", f.allDay)
            .put("start", JSONObject().put("dateTime", sTxt).put("timeZone", "UTC"))
            .put("end", JSONObject().put("dateTime", eTxt).put("timeZone", "UTC"))
            .put("location", JSONObject().put("displayName", f.place))
            .put("body", JSONObject().put("contentType", "text").put("content", f.notes))
            .put("isReminderOn", f.reminder != null)
            .put("reminderMinutesBeforeStart", f.reminder ?: 0)
    }

    /** Creates the event and returns its id. */
    fun create(calendarId: String, f: ICal.EventFields): String {
        // Returns an empty string if the reply has no id.
        val j = call("POST", "$root/me/calendars/${enc(calendarId)}/events", body(f))
        return j.optString("id")
    }

    fun update(eventId: String, f: ICal.EventFields) {
        // PATCH sends every field from body, so all event fields are overwritten.
        call("PATCH", "$root/me/events/${enc(eventId)}", body(f))
    }

    fun delete(eventId: String) {
        call("DELETE", "$root/me/events/${enc(eventId)}")
    }

    /**
     * URLEncoder turns spaces into '+', which a URL path would read literally, so they become %20;
     * a real '+' is already %2B.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
