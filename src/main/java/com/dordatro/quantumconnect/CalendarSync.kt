package com.dordatro.quantumconnect

import android.content.Context
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.ssl.SSLException
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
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
        id = "${source.id}|${g.id}", title = g.subject.ifBlank { "(no title)" }, date = "",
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
        id = "${source.id}|${cal.id}|${g.id}", title = g.summary.ifBlank { "(no title)" }, date = "",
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
        return CalendarSource(
            id = newId(), kind = "caldav", name = name,
            url = dav.normalize(server), home = home,
            username = username, secret = password, accountId = accountId,
            calendars = calendars)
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
        return CalendarSource(
            id = newId(), kind = "ics", name = title,
            url = CalendarLink.normalize(url),
            // A link is one feed, so it is one calendar.
            calendars = listOf(RemoteCalendar(id = "feed", name = title,
                                              color = 0xFF5C6B73, writable = false)))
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

/** [CalEvent] source kinds. */
internal const val SOURCE_PHONE = "phone"
internal const val SOURCE_GOOGLE = "google"
internal const val SOURCE_MICROSOFT = "microsoft"
internal const val SOURCE_CALDAV = "caldav"
internal const val SOURCE_LINK = "ics"

/**
 * Pure calendar helpers for [CalendarSync]: turning remote occurrences into [CalEvent]s, [CalEvent]s into
 * [ICal] fields, and picking the events and calendars shown to the user.
 */

private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** A timed event occurring at [start]–[end], projected into [zone]. A span that crosses into the next local
 *  day is carried across (its [CalEvent.endDate]) instead of being clamped flat. */
internal fun timedEvent(base: CalEvent, start: Instant, end: Instant, zone: ZoneId): CalEvent {
    val s = start.atZone(zone)
    // An end before the start is clamped to the start, giving a zero-length event rather than a
    // negative span.
    val e0 = if (end.isBefore(start)) start else end
    val e = e0.atZone(zone)
    return base.copy(date = s.toLocalDate().toString(), start = s.format(HM), end = e.format(HM),
        allDay = false, endDate = if (e.toLocalDate() != s.toLocalDate()) e.toLocalDate().toString() else "")
}

/** An all-day event spanning [first]..[afterLast) — [afterLast] is exclusive, per iCalendar/CalendarContract.
 *  A one-day event (`afterLast == first+1`) has no [CalEvent.endDate]; a multi-day one sets
 *  [CalEvent.endDate] so every day shows, instead of only [first]. */
internal fun allDayEvent(base: CalEvent, first: LocalDate, afterLast: LocalDate): CalEvent {
    // afterLast is exclusive: first = D and afterLast = D+3 give last = D+2. An afterLast on or
    // before first yields a one-day event.
    val last = if (afterLast.isAfter(first)) afterLast.minusDays(1) else first
    return base.copy(date = first.toString(), start = "", end = "", allDay = true,
        endDate = if (last != first) last.toString() else "")
}

/** When [e] starts, as a zoned moment — the start of its day for all-day or untimed events, or null when
 *  the date or time is unparseable. */
internal fun eventStart(e: CalEvent, zone: ZoneId): ZonedDateTime? = try {
    val day = LocalDate.parse(e.date)
    // All-day events and events with a blank start begin at midnight in zone.
    if (e.allDay || e.start.isBlank()) day.atStartOfDay(zone)
    else ZonedDateTime.of(day, LocalTime.parse(e.start), zone)
} catch (ex: Exception) {
    null
}

/** [CalEvent] → [ICal] fields, clamping a zero-length or backwards range so the serialized `.ics` is valid. */
internal fun fieldsOf(e: CalEvent, zone: ZoneId, defaultReminder: Int): ICal.EventFields {
    // An unparseable date falls back to today in zone, and an unparseable start falls back to
    // 09:00 below, so fields are always produced.
    val date = runCatching { LocalDate.parse(e.date) }.getOrNull() ?: LocalDate.now(zone)
    val endDate = e.endDate.takeIf { it.isNotBlank() }
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: date
    val t = runCatching { LocalTime.parse(e.start) }.getOrDefault(LocalTime.of(9, 0))
    val start = ZonedDateTime.of(date, t, zone)
    // A missing or unparseable end time gives a one-hour event.
    var end = runCatching { ZonedDateTime.of(endDate, LocalTime.parse(e.end), zone) }
        .getOrElse { start.plusHours(1) }
    // A backwards end on the same day is read as running past midnight, so 23:00–01:00 ends at
    // 01:00 next day. With a later end date, the end becomes one hour after start.
    if (end.isBefore(start)) end = if (endDate == date) end.plusDays(1) else start.plusHours(1)
    // An unset per-event reminder (-1) falls back to the global default; any other negative value means none.
    val reminderMinutes = if (e.reminder == -1) defaultReminder else e.reminder
    return ICal.EventFields(
        e.title.ifBlank { "(no title)" },
        e.place, e.notes, e.allDay,
        start.toInstant(), end.toInstant(),
        date, (if (endDate.isBefore(date)) date else endDate).plusDays(1),
        reminderMinutes.takeIf { it >= 0 })
}

/** Every calendar day an occurrence visibly covers, `[date..endDate]` inclusive — one day for a single-day
 *  event, every day of a multi-day event. Capped defensively so a corrupt `endDate` can't loop. */
internal fun eventDays(e: CalEvent): List<String> {
    val first = runCatching { LocalDate.parse(e.date) }.getOrNull() ?: return listOf(e.date)
    val last = e.endDate.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: return listOf(e.date)
    // An endDate on or before date lists only the start day.
    if (!last.isAfter(first)) return listOf(e.date)
    // At most 366 days are listed, so a span longer than that is cut short instead of looping.
    return generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.take(366)
        .map { it.toString() }.toList()
}

/** The events on [date], minus deleted ones and those in calendars the user has hidden. */
internal fun eventsOn(desk: Desk, date: String): List<CalEvent> {
    // Hidden calendars are keyed "sourceId|calendarId", the same form checked per event below.
    // Events with a blank sourceId are never hidden.
    val hidden = desk.calendarSources
        .flatMap { s -> s.calendars.filter { !it.shown }.map { "${s.id}|${it.id}" } }.toSet()
    return desk.events.filter { e ->
        e.pending != "delete" && (e.sourceId.isBlank() || "${e.sourceId}|${e.calendarId}" !in hidden) &&
            // A spanning event is listed on every day it covers.
            (e.date == date || e.endDate.isNotBlank() && date in eventDays(e))
    }
        // All-day events first, then by start time.
        .sortedWith(compareBy<CalEvent> { !it.allDay }.thenBy { it.start })
}

/** Every calendar an event can be written to, keyed `(sourceId, calendarId)` with a human label: "This
 *  phone only" for the phone calendar (`("", "")`) plus every remote calendar that is [RemoteCalendar.writable]. */
internal fun writableCalendars(desk: Desk): List<Triple<String, String, String>> =
    listOf(Triple("", "", "This phone only")) + desk.calendarSources.flatMap { src ->
        src.calendars.filter { it.writable }
            .map { cal -> Triple(src.id, cal.id, "${cal.name} · ${src.name}") }
    }

/** One remote calendar's `.ics` body → expanded events for the window, each keyed
 *  `sourceId|objectUrl-or-uid|instant` so every occurrence of a repeat is distinct. */
internal fun eventsFromIcs(
    text: String, source: CalendarSource, calendar: RemoteCalendar, objectUrl: String, etag: String,
    from: ZonedDateTime, to: ZonedDateTime, zone: ZoneId,
): List<CalEvent> = ICal.occurrences(ICal.events(text, zone), from, to).map { occ ->
    val e = occ.event
    // The occurrence instant in the id keeps the repeats of one event from sharing a key.
    val base = CalEvent(
        id = "${source.id}|${objectUrl.ifBlank { e.uid }}|${occ.start.toInstant()}",
        title = e.summary.ifBlank { "(no title)" }, date = "",
        place = e.location, notes = e.description, sourceId = source.id, calendarId = calendar.id,
        remoteId = objectUrl.ifBlank { e.uid }, etag = etag, uid = e.uid, repeats = occ.repeats,
        // Read-only unless the calendar is writable; `.ics` links are never written to.
        readOnly = !calendar.writable || source.kind == SOURCE_LINK,
        // -1 follows the global default when the source set no reminder.
        reminder = e.reminder ?: -1, color = calendar.color,
    )
    // The all-day end day is passed as the exclusive bound that allDayEvent expects.
    if (e.allDay) allDayEvent(base, occ.start.toLocalDate(), occ.end.toLocalDate())
    else timedEvent(base, occ.start.toInstant(), occ.end.toInstant(), zone)
}

/** The CalDAV server for [account]: a known host for some providers, null for providers without one,
 *  otherwise the account's incoming host on port 2080 (null when that is blank). */
fun calDavServerFor(account: Account): String? = when (account.providerId) {
    "gmail" -> null
    "icloud" -> "https://caldav.icloud.com"
    "yahoo" -> "https://caldav.calendar.yahoo.com"
    "outlook", "aol" -> null
    "fastmail" -> "https://caldav.fastmail.com"
    else -> account.incomingHost.takeIf { it.isNotBlank() }?.let { "https://$it:2080" }
}

/** "Synced 12 min ago" / "Synced 3 h ago" / "Synced Jul 8", or "Not synced yet" when [iso] is unparseable. */
fun syncedAgo(iso: String, now: Instant = Instant.now()): String {
    val t = runCatching { Instant.parse(iso) }.getOrNull() ?: return "Not synced yet"
    // toMinutes truncates, and a sync time in the future gives a negative count, which reads as
    // "just now".
    val m = Duration.between(t, now).toMinutes()
    return when {
        m < 1 -> "Synced just now"
        m < 60 -> "Synced $m min ago"
        // Whole hours, truncated, so 119 minutes reads "1 h ago".
        m < 24 * 60 -> "Synced ${m / 60} h ago"
        else -> "Synced " + t.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d"))
    }
}

/** A combined local date+time, or null when the date or time is unparseable. */
internal fun localDateTime(date: String, time: String): LocalDateTime? = runCatching {
    LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time))
}.getOrNull()
