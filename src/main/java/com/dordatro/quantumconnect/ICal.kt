package com.dordatro.quantumconnect

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** iCalendar (RFC 5545) text: the events of a calendar, their repeats, and events written back. */
object ICal {

    /** What the app edits of an event, as [fieldsOf] builds it. */
    data class EventFields(
        val title: String,
        val place: String,
        val notes: String,
        val allDay: Boolean,
        val start: Instant,
        val end: Instant,
        val startDate: LocalDate,
        val endDateExclusive: LocalDate,
        val reminder: Int?,
    )

    data class Prop(val name: String, val params: Map<String, String>, val value: String)

    /** One VEVENT; [recurrenceId] is set on an overridden instance of a repeating event. */
    data class Event(
        val uid: String,
        val summary: String,
        val location: String,
        val description: String,
        val allDay: Boolean,
        val start: ZonedDateTime,
        val end: ZonedDateTime,
        val reminder: Int?,
        val rrule: Map<String, String> = emptyMap(),
        val exdates: Set<Instant> = emptySet(),
        val recurrenceId: Instant? = null,
    )

    data class Occurrence(val event: Event, val start: ZonedDateTime, val end: ZonedDateTime, val repeats: Boolean)

    /** The most occurrences one repeating event is walked through. */
    private const val MAX_STEPS = 5000

    fun looksLikeCalendar(text: String): Boolean =
        text.trimStart('\uFEFF', ' ', '\r', '\n', '\t').startsWith("BEGIN:VCALENDAR", ignoreCase = true)

    /** Content lines with their folding undone. */
    fun unfold(text: String): List<String> =
        text.replace("\r\n", "\n").replace(Regex("\n[ \t]"), "").split('\n').filter { it.isNotBlank() }

    /** NAME;PARAM=V:VALUE; null for a line without a colon. */
    fun parseProp(line: String): Prop? {
        var quoted = false
        val colon = line.indices.firstOrNull { i ->
            if (line[i] == '"') quoted = !quoted
            !quoted && line[i] == ':'
        } ?: return null
        val head = line.substring(0, colon).split(';')
        val params = head.drop(1).filter { '=' in it }
            .associate { it.substringBefore('=').uppercase() to it.substringAfter('=').trim('"') }
        return Prop(head[0].uppercase(), params, line.substring(colon + 1))
    }

    fun unescape(value: String): String =
        Regex("\\\\([nN,;\\\\])").replace(value) { if (it.groupValues[1] in setOf("n", "N")) "\n" else it.groupValues[1] }

    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

    private fun isDate(p: Prop) = p.params["VALUE"].equals("DATE", true) || p.value.trim().length == 8

    /** A DATE, UTC, TZID or floating time; [zone] stands in for floating times and unknown zones. */
    private fun time(p: Prop, value: String, zone: ZoneId): ZonedDateTime {
        val v = value.trim()
        if (v.length == 8) return LocalDate.parse(v, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone)
        val local = LocalDateTime.parse(v.removeSuffix("Z"), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
        if (v.endsWith("Z")) return local.atZone(ZoneOffset.UTC).withZoneSameInstant(zone)
        val tz = p.params["TZID"]?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: zone
        return local.atZone(tz).withZoneSameInstant(zone)
    }

    private fun duration(text: String): Duration {
        val t = text.trim()
        val weeks = Regex("^([+-]?)P(\\d+)W$").find(t)
        if (weeks != null) return Duration.ofDays(weeks.groupValues[2].toLong() * 7).let { if (weeks.groupValues[1] == "-") it.negated() else it }
        return Duration.parse(t)
    }

    /** The VEVENTs of a calendar text, times in [zone]. */
    fun events(text: String, zone: ZoneId): List<Event> {
        val out = mutableListOf<Event>()
        var props: MutableList<Prop>? = null
        var alarms = mutableListOf<Int>()
        var inAlarm = false
        for (line in unfold(text)) {
            val p = parseProp(line) ?: continue
            when {
                p.name == "BEGIN" && p.value.equals("VEVENT", true) -> { props = mutableListOf(); alarms = mutableListOf() }
                p.name == "BEGIN" && p.value.equals("VALARM", true) -> inAlarm = true
                p.name == "END" && p.value.equals("VALARM", true) -> inAlarm = false
                p.name == "END" && p.value.equals("VEVENT", true) -> {
                    props?.let { list -> runCatching { event(list, alarms, zone) }.getOrNull()?.let(out::add) }
                    props = null
                }
                inAlarm && p.name == "TRIGGER" && props != null -> {
                    val lead = runCatching { duration(p.value).negated().toMinutes().toInt() }.getOrNull()
                    if (lead != null && lead >= 0 && !p.params["RELATED"].equals("END", true)) alarms += lead
                }
                !inAlarm -> props?.add(p)
            }
        }
        return out
    }

    private fun event(props: List<Prop>, alarms: List<Int>, zone: ZoneId): Event? {
        fun one(name: String) = props.firstOrNull { it.name == name }
        val dtStart = one("DTSTART") ?: return null
        val allDay = isDate(dtStart)
        val start = time(dtStart, dtStart.value, zone)
        val end = one("DTEND")?.let { time(it, it.value, zone) }
            ?: one("DURATION")?.let { start.plus(duration(it.value)) }
            ?: if (allDay) start.plusDays(1) else start
        val rrule = one("RRULE")?.value?.split(';')?.filter { '=' in it }
            ?.associate { it.substringBefore('=').uppercase() to it.substringAfter('=') } ?: emptyMap()
        val exdates = props.filter { it.name == "EXDATE" }
            .flatMap { p -> p.value.split(',').map { time(p, it, zone).toInstant() } }.toSet()
        return Event(
            uid = unescape(one("UID")?.value.orEmpty()),
            summary = unescape(one("SUMMARY")?.value.orEmpty()),
            location = unescape(one("LOCATION")?.value.orEmpty()),
            description = unescape(one("DESCRIPTION")?.value.orEmpty()),
            allDay = allDay, start = start, end = end,
            reminder = alarms.minOrNull(), rrule = rrule, exdates = exdates,
            recurrenceId = one("RECURRENCE-ID")?.let { time(it, it.value, zone).toInstant() },
        )
    }

    private val DAYS = mapOf("MO" to DayOfWeek.MONDAY, "TU" to DayOfWeek.TUESDAY, "WE" to DayOfWeek.WEDNESDAY,
        "TH" to DayOfWeek.THURSDAY, "FR" to DayOfWeek.FRIDAY, "SA" to DayOfWeek.SATURDAY, "SU" to DayOfWeek.SUNDAY)

    /** The starts a rule gives, in order, from the event's own start on; bounded by [MAX_STEPS]. */
    private fun starts(e: Event, to: ZonedDateTime): Sequence<ZonedDateTime> = sequence {
        val r = e.rrule
        val interval = r["INTERVAL"]?.toLongOrNull()?.coerceAtLeast(1) ?: 1
        val count = r["COUNT"]?.toIntOrNull()
        // A DATE-only UNTIL takes in the whole of that day.
        val until = r["UNTIL"]?.let { u -> runCatching { time(Prop("UNTIL", emptyMap(), u), u, e.start.zone) }.getOrNull()
            ?.let { if (u.trim().length == 8) it.plusDays(1).minusNanos(1) else it } }
        // Each BYDAY entry as its ordinal (1MO the first Monday, -1FR the last Friday; null for none) and weekday.
        val days = r["BYDAY"]?.split(',')?.map { it.trim() }
            ?.mapNotNull { p -> DAYS[p.takeLast(2).uppercase()]?.let { p.dropLast(2).toIntOrNull() to it } }.orEmpty()
        val byDay = days.map { it.second }.sorted()
        // The entries with an ordinal, for MONTHLY and YEARLY.
        val nth = days.mapNotNull { (n, d) -> n?.let { it to d } }
        fun nthIn(month: ZonedDateTime) = nth.map { (n, d) -> month.with(TemporalAdjusters.dayOfWeekInMonth(n, d)) }
            .filter { it.month == month.month && !it.isBefore(e.start) }.sorted()
        val byMonth = r["BYMONTH"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.sorted().orEmpty()
        var made = 0
        for (step in 0 until MAX_STEPS) {
            val k = step * interval
            val batch = when (r["FREQ"]?.uppercase()) {
                "DAILY" -> listOf(e.start.plusDays(k))
                "WEEKLY" -> {
                    val week = e.start.plusWeeks(k)
                    if (byDay.isEmpty()) listOf(week)
                    else byDay.map { d -> week.plusDays(((d.value - e.start.dayOfWeek.value + 7) % 7).toLong()) }.sorted()
                }
                "MONTHLY" -> if (nth.isNotEmpty()) nthIn(e.start.plusMonths(k))
                    else listOf(e.start.plusMonths(k)).filter { it.dayOfMonth == e.start.dayOfMonth }
                "YEARLY" -> if (nth.isNotEmpty() && byMonth.isNotEmpty()) byMonth.flatMap { m -> nthIn(e.start.plusYears(k).withMonth(m)) }
                    else listOf(e.start.plusYears(k)).filter { it.dayOfMonth == e.start.dayOfMonth }
                else -> if (step == 0) listOf(e.start) else return@sequence
            }
            for (s in batch) {
                if (!s.isBefore(to) || (until != null && s.isAfter(until)) || (count != null && made >= count)) return@sequence
                made++
                yield(s)
            }
        }
    }

    /** Every occurrence overlapping [from, to), repeats expanded, less EXDATEs and overridden instances. */
    fun occurrences(events: List<Event>, from: ZonedDateTime, to: ZonedDateTime): List<Occurrence> {
        val overridden = events.filter { it.recurrenceId != null }.map { it.uid to it.recurrenceId }.toSet()
        fun overlaps(s: ZonedDateTime, e: ZonedDateTime) = s.isBefore(to) && (e.isAfter(from) || (e == s && !s.isBefore(from)))
        return events.flatMap { e ->
            val length = Duration.between(e.start, e.end)
            val days = ChronoUnit.DAYS.between(e.start.toLocalDate(), e.end.toLocalDate())
            when {
                e.recurrenceId != null || e.rrule.isEmpty() ->
                    if (overlaps(e.start, e.end)) listOf(Occurrence(e, e.start, e.end, e.recurrenceId != null)) else emptyList()
                else -> starts(e, to)
                    .filter { s -> s.toInstant() !in e.exdates && (e.uid to s.toInstant()) !in overridden }
                    .map { s -> Occurrence(e, s, if (e.allDay) s.plusDays(days) else s.plus(length), true) }
                    .filter { overlaps(it.start, it.end) }.toList()
            }
        }.sortedBy { it.start }
    }

    private fun fieldLines(f: EventFields): List<String> {
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        return listOfNotNull(
            "SUMMARY:" + escape(f.title),
            f.place.takeIf { it.isNotBlank() }?.let { "LOCATION:" + escape(it) },
            f.notes.takeIf { it.isNotBlank() }?.let { "DESCRIPTION:" + escape(it) },
            if (f.allDay) "DTSTART;VALUE=DATE:" + f.startDate.format(DateTimeFormatter.BASIC_ISO_DATE) else "DTSTART:" + stamp.format(f.start),
            if (f.allDay) "DTEND;VALUE=DATE:" + f.endDateExclusive.format(DateTimeFormatter.BASIC_ISO_DATE) else "DTEND:" + stamp.format(f.end),
        ) + (f.reminder?.let { listOf("BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:Reminder", "TRIGGER:-PT${it}M", "END:VALARM") } ?: emptyList())
    }

    /** A whole calendar with one new event, for a CalDAV PUT. */
    fun newEvent(uid: String, f: EventFields): String {
        val now = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now())
        return (listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Quantum Connect//EN", "BEGIN:VEVENT",
            "UID:" + escape(uid), "DTSTAMP:$now") + fieldLines(f) + listOf("END:VEVENT", "END:VCALENDAR"))
            .joinToString("\r\n", postfix = "\r\n")
    }

    /** The server's copy with the app's fields replaced in its main event; every other line kept. */
    fun patchEvent(data: String, f: EventFields): String {
        val replaced = setOf("SUMMARY", "LOCATION", "DESCRIPTION", "DTSTART", "DTEND", "DURATION")
        val lines = unfold(data)
        val out = mutableListOf<String>()
        var i = 0
        var patched = false
        while (i < lines.size) {
            val line = lines[i]
            val isMain = !patched && line.equals("BEGIN:VEVENT", true) &&
                lines.drop(i + 1).takeWhile { !it.equals("END:VEVENT", true) }.none { it.startsWith("RECURRENCE-ID", true) }
            if (!isMain) { out += line; i++; continue }
            out += line
            i++
            var inAlarm = false
            while (i < lines.size && !lines[i].equals("END:VEVENT", true)) {
                val l = lines[i++]
                val name = parseProp(l)?.name
                if (l.equals("BEGIN:VALARM", true)) inAlarm = true
                if (!inAlarm && name !in replaced) out += l
                if (l.equals("END:VALARM", true)) inAlarm = false
            }
            out += fieldLines(f)
            patched = true
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }
}
