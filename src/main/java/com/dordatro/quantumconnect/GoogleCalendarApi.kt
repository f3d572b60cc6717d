/*
 * Wraps the Google Calendar v3 REST API: it lists the user's calendars, reads events in a time
 * window, and creates, patches and deletes events. Every request goes through the private call,
 * which sends JSON through the injected CalHttp and turns HTTP failures into CalendarAuthException
 * or CalendarServerException. The two listing methods follow nextPageToken until it runs out, up
 * to a fixed page cap. Event parsing turns Google's date or dateTime objects into instants and
 * dates, and body builds the JSON for writes from ICal.EventFields.
 */
package com.dordatro.quantumconnect

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/** Calls the Google Calendar REST API through [CalHttp] (JSONObject, as the rest of the app). */
class GoogleCalendarApi(private val http: CalHttp) {
    private val root = "https://www.googleapis.com/calendar/v3"

    /**
     * A Content-Type is sent only when there is a body. Status 401 and 403 are checked before
     * r.ok, so auth failures always surface as CalendarAuthException.
     */
    private fun call(method: String, url: String, body: JSONObject? = null): JSONObject {
        val r = http.send(method, url,
            mapOf("Accept" to "application/json"),
            body?.toString(), if (body != null) "application/json" else null)
        if (r.code == 401) throw CalendarAuthException("Google didn't accept the calendar sign-in. Open Calendars and sign in with Google again.")
        // 403: Google's own error message if it gives one, else a generic access message.
        if (r.code == 403) {
            val reason = try { JSONObject(r.body).optJSONObject("error")?.optString("message").orEmpty() } catch (e: Exception) { "" }
            throw CalendarAuthException(reason.ifBlank { "Google didn't allow calendar access." })
        }
        // A missing event on DELETE counts as success, so deleting twice doesn't throw. On any
        // other method, 404 and 410 fall through to CalendarServerException.
        if ((r.code == 404 || r.code == 410) && method == "DELETE") return JSONObject() // already gone
        if (!r.ok) {
            val msg = try { JSONObject(r.body).optJSONObject("error")?.optString("message").orEmpty() } catch (e: Exception) { "" }
            throw CalendarServerException(msg.ifBlank { "Google Calendar answered with HTTP ${r.code}." }, r.code)
        }
        // A blank body, such as an empty DELETE reply, becomes an empty object, so optString on it
        // returns "".
        return if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
    }

    /**
     * URLEncoder form-encodes a space as '+', and that is swapped for %20. For example, "a b"
     * becomes "a+b" and then "a%20b". A literal '+' was already encoded as %2B, so the swap leaves
     * it alone.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun calendars(): List<RemoteCalendar> {
        val out = mutableListOf<RemoteCalendar>()
        var token: String? = null
        // guard is tested after each page, so the loop fetches at most 21 pages even if Google
        // keeps returning tokens.
        var guard = 0
        do {
            val url = "$root/users/me/calendarList?maxResults=250" + (token?.let { "&pageToken=${enc(it)}" } ?: "")
            val j = call("GET", url)
            val items = j.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val c = items.getJSONObject(i)
                out += RemoteCalendar(
                    id = c.optString("id"),
                    name = c.optString("summaryOverride").ifBlank { c.optString("summary") },
                    color = parseCalendarColor(c.optString("backgroundColor")),
                    writable = c.optString("accessRole") in setOf("owner", "writer"),
                    // hidden == "hide it from my calendar list"; selected == shown in the UI.
                    shown = !c.optBoolean("hidden", false) && c.optBoolean("selected", true),
                )
            }
            token = j.optString("nextPageToken").ifBlank { null }
        } while (token != null && guard++ < 20)
        return out
    }

    /**
     * An all-day value gives UTC midnight of its date plus that date, and a timed value gives its
     * instant with a null date. The result is null when neither field is present.
     */
    private fun time(obj: JSONObject?): Pair<Instant, LocalDate?>? {
        if (obj == null) return null
        val date = obj.optString("date").ifBlank { null }
        if (date != null) { val d = LocalDate.parse(date); return d.atStartOfDay(ZoneOffset.UTC).toInstant() to d }
        val dt = obj.optString("dateTime").ifBlank { null } ?: return null
        return OffsetDateTime.parse(dt).toInstant() to null
    }

    fun events(calendarId: String, from: Instant, to: Instant): List<GoogleEvent> {
        val out = mutableListOf<GoogleEvent>()
        var token: String? = null
        var guard = 0
        do {
            // singleEvents=true expands recurrences server-side into single occurrences.
            val url = "$root/calendars/${enc(calendarId)}/events?singleEvents=true&maxResults=2500" +
                "&orderBy=startTime&timeMin=${enc(from.toString())}&timeMax=${enc(to.toString())}" +
                (token?.let { "&pageToken=${enc(it)}" } ?: "")
            val j = call("GET", url)
            val items = j.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val e = items.getJSONObject(i)
                // An event with no usable start is skipped. A missing end falls back to the start,
                // which gives a zero-length event.
                if (e.optString("status") == "cancelled") continue
                val (start, startDate0) = time(e.optJSONObject("start")) ?: continue
                val (end, endDate0) = time(e.optJSONObject("end")) ?: (start to startDate0)
                var reminder: Int? = null
                e.optJSONObject("reminders")?.let { rem ->
                    if (!rem.optBoolean("useDefault", true)) {
                        val overrides = rem.optJSONArray("overrides")
                        if (overrides != null) {
                            reminder = (0 until overrides.length()).map { overrides.getJSONObject(it) }
                                .filter { it.optString("method") == "popup" }
                                .map { it.optInt("minutes") }.minOrNull()
                        }
                    }
                }
                out += GoogleEvent(
                    id = e.optString("id"),
                    summary = e.optString("summary"),
                    location = e.optString("location"),
                    description = e.optString("description"),
                    allDay = startDate0 != null,
                    start = start, end = end,
                    startDate = startDate0 ?: start.atZone(ZoneOffset.UTC).toLocalDate(),
                    endDateExclusive = endDate0 ?: end.atZone(ZoneOffset.UTC).toLocalDate(),
                    repeats = e.optString("recurringEventId").isNotBlank(),
                    reminder = reminder,
                    etag = e.optString("etag"),
                )
            }
            token = j.optString("nextPageToken").ifBlank { null }
        } while (token != null && guard++ < 20)
        return out
    }

    private fun body(f: ICal.EventFields): JSONObject {
        // Instant.toString yields ISO-8601 in UTC, which Google accepts as dateTime.
        val (s, en) = if (f.allDay)
            JSONObject().put("date", f.startDate.toString()) to JSONObject().put("date", f.endDateExclusive.toString())
        else
            JSONObject().put("dateTime", f.start.toString()) to JSONObject().put("dateTime", f.end.toString())
        // With no reminder, the overrides list is empty and useDefault is false, so the event gets
        // no popups at all.
        val overrides = f.reminder?.let { listOf(JSONObject().put("method", "popup").put("minutes", it)) } ?: emptyList()
        return JSONObject()
            .put("summary", f.title).put("location", f.place).put("description", f.notes)
            .put("start", s).put("end", en)
            // useDefault=false so only the listed overrides apply.
            .put("reminders", JSONObject().put("useDefault", false).put("overrides", JSONArray(overrides)))
    }

    /** Creates the event and returns its Google id. */
    fun create(calendarId: String, f: ICal.EventFields): String =
        call("POST", "$root/calendars/${enc(calendarId)}/events", body(f)).optString("id")

    fun update(calendarId: String, eventId: String, f: ICal.EventFields) {
        // Sending the full body means PATCH overwrites the title, place, notes, times and
        // reminders every time.
        call("PATCH", "$root/calendars/${enc(calendarId)}/events/${enc(eventId)}", body(f))
    }

    fun delete(calendarId: String, eventId: String) {
        call("DELETE", "$root/calendars/${enc(calendarId)}/events/${enc(eventId)}")
    }
}
