/*
 * Reads and writes the phone's calendars through the Android calendar provider. calendars lists
 * each calendar with its color and whether it can be written. events queries the occurrences of
 * the shown calendars in a time window, turns each row into a CalEvent, then fills in reminders
 * from a second query on reminder rows. insert and update build the same columns through values,
 * then add at most one reminder row through remind; update first deletes the event's old reminder
 * rows. All-day events are written at UTC midnights, and events reads them back that way.
 */
package com.dordatro.quantumconnect

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Reminders
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * The phone's own calendars, through CalendarContract. Without the calendar permission the
 * provider throws a SecurityException, which [CalendarSync.calendarProblem] explains.
 */
object PhoneCalendar {

    /**
     * Each cursor row becomes one RemoteCalendar, and its provider id is kept as a string. A
     * calendar counts as writable when its access level is contributor or higher.
     */
    fun calendars(context: Context): List<RemoteCalendar> {
        val out = mutableListOf<RemoteCalendar>()
        // The projection order fixes the column indexes read below: 0 id, 1 name, 2 color, 3
        // access level.
        context.contentResolver.query(Calendars.CONTENT_URI,
            arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR, Calendars.CALENDAR_ACCESS_LEVEL),
            null, null, null)?.use { c ->
            while (c.moveToNext()) out += RemoteCalendar(c.getLong(0).toString(), c.getString(1).orEmpty(),
                c.getInt(2).toLong() and 0xFFFFFFFFL, c.getInt(3) >= Calendars.CAL_ACCESS_CONTRIBUTOR)
        }
        // Gives an empty list when the provider returns no cursor.
        return out
    }

    /** The shown calendars' occurrences in [from, to) as the source's events. */
    fun events(context: Context, source: CalendarSource, from: Instant, to: Instant, zone: ZoneId): List<CalEvent> {
        // Only shown calendars are queried, keyed by id, so each row can find its calendar's color
        // and writability.
        val shown = source.calendars.filter { it.shown }.associateBy { it.id }
        // With nothing shown there is no query, because an IN () selection with no placeholders
        // would not be valid.
        if (shown.isEmpty()) return emptyList()
        // The Instances URI takes the window's begin and end epoch milliseconds as path segments.
        // The provider expands repeating events into one row per occurrence in that window.
        val uri = Instances.CONTENT_URI.buildUpon()
            .appendPath(from.toEpochMilli().toString()).appendPath(to.toEpochMilli().toString()).build()
        val rows = mutableListOf<CalEvent>()
        context.contentResolver.query(uri,
            arrayOf(Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.TITLE, Instances.EVENT_LOCATION,
                Instances.DESCRIPTION, Instances.ALL_DAY, Instances.CALENDAR_ID, Instances.RRULE),
            "${Instances.CALENDAR_ID} IN (${shown.keys.joinToString(",") { "?" }})", shown.keys.toTypedArray(),
            "${Instances.BEGIN} ASC")?.use { c ->
            while (c.moveToNext()) {
                // Skips a row whose calendar is not in the shown map, even though the selection
                // already filters on those ids.
                val cal = shown[c.getLong(7).toString()] ?: continue
                val begin = Instant.ofEpochMilli(c.getLong(1))
                val end = Instant.ofEpochMilli(c.getLong(2))
                // The id joins the source id, the event id and the occurrence's begin millisecond.
                // Each occurrence of a repeating event therefore gets its own id, while remoteId
                // stays shared.
                val base = CalEvent(id = "${source.id}|${c.getLong(0)}|${begin.toEpochMilli()}",
                    title = c.getString(3).orEmpty().ifBlank { "(no title)" }, date = "",
                    place = c.getString(4).orEmpty(), notes = c.getString(5).orEmpty(),
                    sourceId = source.id, calendarId = cal.id, remoteId = c.getLong(0).toString(),
                    repeats = !c.getString(8).isNullOrBlank(), readOnly = !cal.writable, color = cal.color)
                // The provider keeps all-day events at UTC midnights.
                rows += if (c.getInt(6) == 1) allDayEvent(base, begin.atZone(ZoneOffset.UTC).toLocalDate(),
                    end.atZone(ZoneOffset.UTC).toLocalDate())
                else timedEvent(base, begin, end, zone)
            }
        }
        // Reminders are fetched once for all distinct event ids, not once per occurrence.
        val leads = reminders(context, rows.map { it.remoteId }.distinct())
        // No reminder row means no reminder (-2), not the desk default (-1).
        return rows.map { it.copy(reminder = leads[it.remoteId] ?: -2) }
    }

    /**
     * Gives each event id its shortest reminder lead in minutes. An empty id list means no query.
     */
    private fun reminders(context: Context, eventIds: List<String>): Map<String, Int> {
        if (eventIds.isEmpty()) return emptyMap()
        val out = HashMap<String, Int>()
        context.contentResolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.EVENT_ID, Reminders.MINUTES),
            "${Reminders.EVENT_ID} IN (${eventIds.joinToString(",") { "?" }})", eventIds.toTypedArray(), null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0).toString()
                // When an event has several reminder rows, the smallest minutes value wins: rows
                // of 30 and 10 give 10.
                out[id] = minOf(out[id] ?: Int.MAX_VALUE, c.getInt(1))
            }
        }
        return out
    }

    /**
     * Pairs the event's provider columns with its reminder minutes, which remind writes as a
     * separate row. fieldsOf supplies the title, times and reminder.
     */
    private fun values(ev: CalEvent, zone: ZoneId, defaultReminder: Int): Pair<ContentValues, Int?> {
        val f = fieldsOf(ev, zone, defaultReminder)
        return ContentValues().apply {
            put(Events.TITLE, f.title)
            put(Events.EVENT_LOCATION, f.place)
            put(Events.DESCRIPTION, f.notes)
            put(Events.ALL_DAY, if (f.allDay) 1 else 0)
            // An all-day start is that date's midnight in UTC, not in the user's zone, to match
            // how events reads all-day rows.
            put(Events.DTSTART, if (f.allDay) f.startDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() else f.start.toEpochMilli())
            // The all-day end is the exclusive end date's UTC midnight, so a one-day event ends at
            // the next day's midnight.
            put(Events.DTEND, if (f.allDay) f.endDateExclusive.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() else f.end.toEpochMilli())
            put(Events.EVENT_TIMEZONE, if (f.allDay) "UTC" else zone.id)
            // HAS_ALARM is set exactly when a reminder row will follow.
            put(Events.HAS_ALARM, if (f.reminder != null) 1 else 0)
        } to f.reminder
    }

    /**
     * A null minutes value means no reminder row is written.
     */
    private fun remind(context: Context, eventId: Long, minutes: Int?) {
        minutes ?: return
        context.contentResolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
            put(Reminders.EVENT_ID, eventId)
            put(Reminders.MINUTES, minutes)
            put(Reminders.METHOD, Reminders.METHOD_ALERT)
        })
    }

    /**
     * calendarId must be a numeric provider id, or toLong throws.
     */
    fun insert(context: Context, ev: CalEvent, calendarId: String, zone: ZoneId, defaultReminder: Int) {
        val (v, minutes) = values(ev, zone, defaultReminder)
        v.put(Events.CALENDAR_ID, calendarId.toLong())
        // The provider returns the new row's URI, and its last segment is the event id that the
        // reminder row needs.
        val uri = context.contentResolver.insert(Events.CONTENT_URI, v)
            ?: throw IllegalStateException("The phone's calendar did not take the event.")
        remind(context, ContentUris.parseId(uri), minutes)
    }

    /**
     * Replaces the event's columns, then all its reminder rows. Without the delete, every save
     * would add another reminder row.
     */
    fun update(context: Context, ev: CalEvent, zone: ZoneId, defaultReminder: Int) {
        val id = ev.remoteId.toLong()
        val (v, minutes) = values(ev, zone, defaultReminder)
        context.contentResolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), v, null, null)
        context.contentResolver.delete(Reminders.CONTENT_URI, "${Reminders.EVENT_ID} = ?", arrayOf(id.toString()))
        remind(context, id, minutes)
    }

    /**
     * Deletes by remoteId, so every occurrence of a repeating event is removed together.
     */
    fun delete(context: Context, ev: CalEvent) {
        context.contentResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, ev.remoteId.toLong()), null, null)
    }
}
