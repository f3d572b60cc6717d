package com.dordatro.quantumconnect

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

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
