package com.dordatro.quantumconnect

import android.content.Context
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import javax.net.ssl.SSLException
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.xml.sax.SAXException

/**
 * Keeps calendar sources and the desk's event list in step: pushes pending
 * local edits, fetches each source's events and merges them in.
 *
 * One source failing to reach its server never stops the others: the error is
 * kept against that source and the rest still sync.
 */
object CalendarSync {

    /** How each source's HTTP client is made; replaceable. */
    var httpFor: (Context, CalendarSource) -> CalHttp = { context, source ->
        when (source.kind) {
            "caldav" -> OkCalHttp.basic(source.username, source.secret)
            "google" -> OkCalHttp.bearer(GoogleAuth.accessToken(source))
            "microsoft" -> OkCalHttp.bearer(MicrosoftAuth.calendarToken(context, source))
            // Everything else goes without credentials.
            else -> OkCalHttp.anonymous()
        }
    }
    // One sync at a time.
    private val lock = Mutex()

    /** The range of dates to sync: the desk's past days (7 to 400) back, and
     *  400 days ahead. */
    fun window(desk: Desk, zone: ZoneId, today: LocalDate = LocalDate.now(zone)):
            Pair<ZonedDateTime, ZonedDateTime> {
        // This keeps the look-back between 7 and 400 days: a setting of 3 gives 7, and 1000 gives
        // 400. The end is the start of the 400th day ahead.
        val past = desk.calendarPastDays.coerceIn(7, 400).toLong()
        return today.minusDays(past).atStartOfDay(zone) to
                today.plusDays(400).atStartOfDay(zone)
    }

    /** Sync every source that isn't paused. Returns the errors that remain. */
    suspend fun syncAll(context: Context, repo: DeskRepo): Map<String, String> {
        val problems = LinkedHashMap<String, String>()
        // Errors are keyed by source name in source order, so a later source with the same name
        // overwrites an earlier one's error.
        repo.desk.calendarSources.forEach { source ->
            if (sourcePaused(repo.desk, source)) return@forEach
            // Each syncOne takes the lock separately, so another sync may run between two sources.
            syncOne(context, repo, source.id)?.let { problems[source.name] = it }
        }
        // Whatever synced this time, re-arm its reminders.
        EventReminders.schedule(context, repo.desk)
        // Flushing comes after the reminders are scheduled.
        repo.flush()
        return problems
    }

    /** One source. Returns the error to show, or null. */
    suspend fun syncOne(context: Context, repo: DeskRepo, sourceId: String): String? {
        // The lock covers push, fetch and merge together, so two syncs never interleave their
        // edits to the desk. Mutex is not reentrant, so nothing inside may call syncOne again.
        return lock.withLock {
            // A source removed while waiting for the lock gives null, not an error.
            val source = repo.desk.calendarSources.find { it.id == sourceId } ?: return null
            val zone = ZoneId.systemDefault()
            val (start, end) = window(repo.desk, zone)
            try {
                val fetched = withContext(Dispatchers.IO) {
                    when (source.kind) {
                        "caldav" -> {
                            val dav = CalDav(httpFor(context, source))
                            pushCalDav(dav, repo, source, zone)
                            // Hidden calendars are not fetched, and because mergeInto drops this
                            // source's synced events, their events leave the desk.
                            source.calendars.filter { it.shown }.flatMap { calendar ->
                                dav.objects(calendar.id, start.toInstant(), end.toInstant())
                                    .flatMap { obj ->
                                        eventsFromIcs(obj.data, source, calendar, obj.url,
                                            obj.etag, start, end, zone)
                                    }
                            }
                        }
                        "google" -> {
                            val api = GoogleCalendarApi(httpFor(context, source))
                            pushGoogle(api, repo, source, zone)
                            source.calendars.filter { it.shown }.flatMap { calendar ->
                                api.events(calendar.id, start.toInstant(), end.toInstant())
                                    .map { googleToEvent(it, source, calendar, zone) }
                            }
                        }
                        "microsoft" -> {
                            val graph = GraphCalendar(httpFor(context, source))
                            pushGraph(graph, repo, source, zone)
                            source.calendars.filter { it.shown }.flatMap { calendar ->
                                graph.events(calendar.id, start.toInstant(), end.toInstant())
                                    .map { graphToEvent(it, source, calendar, zone) }
                            }
                        }
                        "ics" -> {
                            // A feed is only read; it has no pending edits to send.
                            val text = CalendarLink.fetch(httpFor(context, source), source.url)
                            // A link is one calendar, so its "list" is itself.
                            val calendar = source.calendars.firstOrNull()
                                ?: RemoteCalendar(id = "feed", name = source.name)
                            // A hidden feed yields no events, which clears its synced events from
                            // the desk.
                            if (calendar.shown) {
                                eventsFromIcs(text, source, calendar, "", "", start, end, zone)
                            } else emptyList()
                        }
                        // A calendar already on this phone: ask it, don't fetch
                        // it. There is nothing to push to.
                        "phone" ->
                            PhoneCalendar.events(context, source, start.toInstant(),
                                end.toInstant(), zone)
                        else -> emptyList()
                    }
                }
                // Merging only after every push and fetch has succeeded means a failure part-way
                // leaves the desk's events as they were. The empty error clears the message from a
                // previous failed sync.
                merge(repo, source.id, fetched, error = "")
                null
            } catch (e: Exception) {
                // On failure only lastError changes; lastSync and the events keep their values
                // from the last good sync.
                val problem = calendarProblem(e)
                // The update works on the desk it is handed, not on the source read when the lock
                // was taken.
                repo.update { d -> d.copy(calendarSources = d.calendarSources.map {
                    if (it.id == source.id) it.copy(lastError = problem) else it
                }) }
                problem
            }
        }
    }

    /** Fold a sync result into the desk, keeping edits that have not gone out
     *  yet. The work itself is [mergeInto]. */
    fun merge(repo: DeskRepo, sourceId: String, fetched: List<CalEvent>, error: String) {
        repo.update { d -> mergeInto(d, sourceId, fetched, error, Instant.now()) }
    }

    /**
     * Replaces this source's synced events with what the server sent, keeps
     * events that still have a pending edit (and drops the server's copy of
     * those), and records the sync time and error on the source.
     */
    fun mergeInto(
        d: Desk,
        sourceId: String,
        fetched: List<CalEvent>,
        error: String,
        now: Instant,
    ): Desk {
        // Every event of other sources stays, and so does any event of this source with an edit
        // not yet sent; this source's other events are dropped and replaced by the fetch.
        val kept = d.events.filter { it.sourceId != sourceId || it.pending.isNotEmpty() }
        // Events edited here are matched by the server's id for them.
        val seen = kept.filter { it.sourceId == sourceId && it.remoteId.isNotBlank() }
            .map { it.remoteId }.toSet()
        // A fetched event whose remoteId matches a kept pending edit is left out, so the local
        // edit wins until it has been pushed. distinctBy keeps the first of any fetched events
        // sharing an id. Fetched events with a blank remoteId are never matched against pending
        // edits.
        val merged = kept + fetched.filter { it.remoteId !in seen }.distinctBy { it.id }
        return d.copy(
            events = merged,
            calendarSources = d.calendarSources.map {
                if (it.id == sourceId) it.copy(lastSync = now.toString(), lastError = error) else it
            }
        )
    }

    /** Turns a Microsoft Graph event into a desk event. */
    internal fun graphToEvent(
        g: GraphEvent, source: CalendarSource, cal: RemoteCalendar, zone: ZoneId,
    ) = CalEvent(
        id = "${source.id}|${g.id}", title = g.subject.ifBlank { "(no title)" }, "",
        place = g.location, notes = g.preview, calendarId = cal.id, remoteId = g.id,
        etag = g.changeKey, sourceId = source.id, repeats = g.repeats,
        // Events of a calendar that can't be written to are read-only.
        readOnly = !cal.writable, reminder = g.reminder ?: -2,
        color = cal.color,
    ).let {
        // All-day events take dates, timed ones take instants in the given zone.
        if (g.allDay) allDayEvent(it, g.startDate, g.endDateExclusive)
        else timedEvent(it, g.start, g.end, zone)
    }

    /** Turns a Google Calendar event into a desk event. */
    internal fun googleToEvent(
        g: GoogleEvent, source: CalendarSource, cal: RemoteCalendar, zone: ZoneId
    ) = CalEvent(
        id = "${source.id}|${cal.id}|${g.id}", title = g.summary.ifBlank { "(no title)" }, "",
        place = g.location, notes = g.description, calendarId = cal.id, remoteId = g.id,
        etag = g.etag, sourceId = source.id, repeats = g.repeats,
        readOnly = !cal.writable,
        reminder = g.reminder ?: -1,
        color = cal.color,
    ).let {
        if (g.allDay) allDayEvent(it, g.startDate, g.endDateExclusive)
        else timedEvent(it, g.start, g.end, zone)
    }

    /** Sends this source's pending edits to Google. */
    internal fun pushGoogle(api: GoogleCalendarApi, repo: DeskRepo,
                            source: CalendarSource, zone: ZoneId) {
        val d = repo.desk
        // The loop runs over the desk as read once here, while dropPending writes to the repo
        // after each edit. If one edit throws, the edits already sent stay dropped and the rest
        // remain pending for the next sync.
        d.events.filter { it.sourceId == source.id && it.pending.isNotEmpty() }
            .forEach { e ->
                val body = fieldsOf(e, zone, d.defaultReminder)
                try {
                    // A pending value other than these three sends nothing, and the edit is still
                    // dropped.
                    when (e.pending) {
                        "create" -> api.create(e.calendarId, body)
                        "update" -> api.update(e.calendarId, e.remoteId, body)
                        "delete" -> api.delete(e.calendarId, e.remoteId)
                    }
                    dropPending(repo, e.id)
                } catch (gone: CalendarServerException) {
                    // 404/410 on delete: already gone. On a patch: deleted
                    // elsewhere. Either way the intent has been satisfied.
                    if (gone.code == 404 || gone.code == 410) dropPending(repo, e.id)
                    else throw gone
                }
            }
    }

    /**
     * This removes the whole event, not just its pending mark. The server's copy comes back with
     * the fetch that follows the push.
     */
    private fun dropPending(repo: DeskRepo, id: String) {
        repo.update { d -> d.copy(events = d.events.filterNot { it.id == id }) }
    }

    /**
     * Sends this source's pending edits to a CalDAV server.
     *
     * A 404 or 410 means the event is already gone, and a 412 that it already
     * exists or has changed on the server; either way the pending edit is
     * dropped rather than retried forever.
     */
    internal fun pushCalDav(dav: CalDav, repo: DeskRepo, source: CalendarSource, zone: ZoneId) {
        val d = repo.desk
        d.events.filter { it.sourceId == source.id && it.pending.isNotEmpty() }
            .forEach { e ->
                val patch = fieldsOf(e, zone, d.defaultReminder)
                try {
                    when (e.pending) {
                        "create" -> {
                            // A new event gets a UID, which names its file too.
                            val uid = e.uid.ifBlank { UUID.randomUUID().toString() }
                            // The file is named by the UID under the calendar's path, with any
                            // trailing slashes removed first: "cal/home/" and "abc" give
                            // "cal/home/abc.ics".
                            dav.put("${e.calendarId.trimEnd('/')}/$uid.ics",
                                ICal.newEvent(uid, patch), etag = null, create = true)
                        }
                        "update" -> {
                            // The server's current copy is patched, so fields the desk does not
                            // hold survive. Its etag is used, or the stored etag when the server
                            // sends none.
                            val held = dav.get(e.remoteId)
                            dav.put(e.remoteId, ICal.patchEvent(held.data, patch),
                                etag = held.etag.ifBlank { e.etag }, create = false)
                        }
                        "delete" -> dav.delete(e.remoteId)
                    }
                    dropPending(repo, e.id)
                } catch (err: CalendarServerException) {
                    val gone = err.code == 404 || err.code == 410
                    val changed = err.code == 412
                    // Any other code is rethrown, which stops the push and the whole sync of this
                    // source.
                    if (gone || changed) dropPending(repo, e.id) else throw err
                }
            }
    }

    /** Sends this source's pending edits to Microsoft Graph. */
    internal fun pushGraph(graph: GraphCalendar, repo: DeskRepo,
                           source: CalendarSource, zone: ZoneId) {
        val d = repo.desk
        d.events.filter { it.sourceId == source.id && it.pending.isNotEmpty() }
            .forEach { e ->
                val body = fieldsOf(e, zone, d.defaultReminder)
                try {
                    when (e.pending) {
                        "create" -> graph.create(e.calendarId, body)
                        "update" -> graph.update(e.remoteId, body)
                        "delete" -> graph.delete(e.remoteId)
                    }
                    dropPending(repo, e.id)
                } catch (gone: CalendarServerException) {
                    if (gone.code == 404 || gone.code == 410) dropPending(repo, e.id)
                    else throw gone
                }
            }
    }

    /** Turns a sync failure into a sentence to show the person. */
    fun calendarProblem(err: Throwable): String = when (err) {
        is CalendarAuthException, is CalendarServerException ->
            err.message.orEmpty()
        is MicrosoftSignInException, is GoogleSignInException -> err.message.orEmpty()
        is UnknownHostException ->
            "Couldn't reach the calendar server (no connection, or the address is wrong)."
        is SocketTimeoutException -> "The calendar server took too long to answer."
        is SSLException -> "The calendar server's security certificate couldn't be checked."
        is IOException -> "Couldn't reach the calendar server: ${err.message.orEmpty()}"
        is SecurityException ->
            "Quantum Connect isn't allowed to use the phone's calendars. " +
            "Turn the permission on and try again."
        else -> err.message ?: "Something went wrong while syncing."
    }

    // ── discovering a new source ──────

    /** Log in, discover the home collection and list its calendars. */
    @Throws(IOException::class, URISyntaxException::class,
            ParserConfigurationException::class, SAXException::class)
    fun connectCalDav(http: CalHttp, name: String, server: String,
                      username: String, password: String,
                      accountId: String = ""): CalendarSource {
        val dav = CalDav(http)
        val home = dav.discover(server)
        val calendars = dav.calendars(home)
        // A server with no event calendars is rejected, even though sign-in worked, and no source
        // is created.
        if (calendars.isEmpty()) throw CalendarServerException(
            "The server signed you in but has no event calendars.")
        val source = CalendarSource(
            id = newId(), kind = "caldav", name = name,
            url = dav.normalize(server), home = home,
            username = username, secret = password, accountId = accountId,
            calendars = calendars)
        return source
    }

    /** A link is its own discovery. Its name, in order: the name the person
     *  gave it; the feed's own name; a generic one. */
    fun connectLink(http: CalHttp, url: String, name: String): CalendarSource {
        // The link is fetched once up front, so a link that fails throws before any source is
        // made.
        val first = CalendarLink.fetch(http, url)
        val title = name.ifBlank { CalendarLink.nameOf(first).ifBlank {
            if (isGoogleCalendarLink(url)) "Google Calendar" else "Subscribed calendar"
        } }
        val source = CalendarSource(
            id = newId(), kind = "ics", name = title,
            url = CalendarLink.normalize(url),
            // A link is one feed, so it is one calendar.
            calendars = listOf(RemoteCalendar(id = "feed", name = title,
                                              color = 0xFF5C6B73, writable = false)))
        return source
    }

    /** The phone's current list of calendars, with the shown setting of the
     *  ones already known kept as it was. */
    fun refreshedCalendars(old: List<RemoteCalendar>,
                           found: List<RemoteCalendar>): List<RemoteCalendar> =
        found.map { fresh ->
            val kept = old.find { it.id == fresh.id }
            // Calendars no longer found drop out. New ones keep their own default for shown, and
            // the order follows found.
            if (kept == null) fresh else fresh.copy(shown = kept.shown)
        }
}
