package com.dordatro.quantumconnect

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Pop-up reminders for upcoming calendar events. No always-on service and no
 * network: a single alarm is scheduled at the next reminder time, and when it
 * fires every event with a reminder inside the window since the last run shows
 * a notification and the alarm is re-armed.
 *
 * Reminder time: timed events count their minute lead before the start;
 * all-day events get 9:00 on the day at the matching day count.
 * Deleted (pending) events never notify.
 */
object EventReminders {

    private const val PREFS = "event_reminders"
    private const val CHANNEL = "event_reminders"

    /** The moment a reminder fires for this event, or null if it shouldn't. */
    fun reminderTime(desk: Desk, e: CalEvent, zone: ZoneId): Instant? {
        if (!desk.eventReminders) return null
        if (e.pending == "delete") return null
        // Synced-source gates: muted sources/calendars stay quiet, and phone
        // calendars honor their own opt-in.
        val src = desk.calendarSources.firstOrNull { it.id == e.sourceId }
        // Events with no matching source skip these source gates and remind normally.
        if (src?.kind == "phone" && !desk.remindPhoneEvents) return null
        if (src != null && sourcePaused(desk, src)) return null
        // A calendar id not found in the source still reminds; only an explicitly hidden calendar
        // is silenced.
        if (src != null && src.calendars.firstOrNull { it.id == e.calendarId }?.shown == false) return null
        // -1 means "use the desk default"; any other negative value turns the reminder off below.
        val mins = if (e.reminder == -1) desk.defaultReminder else e.reminder
        if (mins < 0) return null
        val start = eventStart(e, zone) ?: return null
        return if (e.allDay) {
            // Integer division turns the lead into whole days: 1440 or 2000 minutes give 9:00 the
            // day before, and anything under 1440 gives 9:00 on the day itself.
            start.toLocalDate().minusDays((mins / 1440).toLong())
                .atTime(9, 0).atZone(zone).toInstant()
        } else {
            start.minusMinutes(mins.toLong()).toInstant()
        }
    }

    /** Events with a reminder firing in `(after, until]`, soonest first. */
    fun due(desk: Desk, after: Instant, until: Instant, zone: ZoneId = ZoneId.systemDefault())
        : List<Pair<Instant, CalEvent>> =
        desk.events.mapNotNull { e -> reminderTime(desk, e, zone)?.let { it to e } }
            .filter { (t, _) -> t.isAfter(after) && !t.isAfter(until) }
            .sortedBy { it.first }

    /** The next scheduled reminder moment after [now], or null. */
    fun next(desk: Desk, now: Instant, zone: ZoneId = ZoneId.systemDefault()): Instant? =
        desk.events.mapNotNull { reminderTime(desk, it, zone) }
            .filter { it.isAfter(now) }.minOrNull()

    /**
     * A fixed request code and an identical intent always yield the same PendingIntent, so each
     * schedule replaces the one alarm and cancel() finds it.
     */
    private fun intent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 7301, Intent(context, EventAlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Arm (or disarm) the single next-reminder alarm from the current desk. */
    fun schedule(context: Context, desk: Desk) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val now = Instant.now()
        val at = next(desk, now)
        if (at == null) {
            am.cancel(intent(context)); return
        }
        // Inexact-but-prompt is fine for reminders: no exact-alarm permission
        // needed, and it is still delivered while idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), intent(context))
    }

    /** Fire pass: notify every reminder due since the last run, then re-arm. */
    fun fire(context: Context) {
        val repo = DeskRepo.get(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = Instant.now()
        // With nothing stored this reads as the epoch, and the one-day cap below keeps a first run
        // from replaying all history.
        val stored = Instant.ofEpochMilli(prefs.getLong("last", 0L))
        // Window cap: a long gap looks back at most one day.
        val after = stored.coerceAtLeast(now.minus(java.time.Duration.ofDays(1)))
        // A small forward nudge so an alarm landing a hair early still counts.
        val until = now.plusSeconds(60)
        for ((_, e) in due(repo.desk, after, until)) show(context, e)
        // Saving `until` rather than `now` makes the next window start where this one ended, so a
        // reminder is never shown twice and none falls between runs. This also advances when
        // notifications are blocked, so those reminders are not replayed later.
        prefs.edit().putLong("last", until.toEpochMilli()).apply()
        schedule(context, repo.desk)           // re-arm from the fresh desk copy
    }

    private fun show(context: Context, e: CalEvent) {
        if (!MailNotifier.canNotify(context)) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Event reminders", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Reminders before calendar events" })
        val open = PendingIntent.getActivity(context, e.id.hashCode(),
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(e.title)
            .setContentText(whenText(e) + if (e.place.isBlank()) "" else " · " + e.place)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setContentIntent(open).setAutoCancel(true).build()
        // One id per event: a repeat for the same event replaces its notification, while different
        // events stack.
        NotificationManagerCompat.from(context).notify(("event:" + e.id).hashCode(), n)
    }

    /** Display text for when the event happens. */
    fun whenText(e: CalEvent, today: LocalDate = LocalDate.now()): String {
        // An unparseable date is shown as its raw text.
        val d = runCatching { LocalDate.parse(e.date) }.getOrNull() ?: return e.date
        val day = when (d) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> d.format(DateTimeFormatter.ofPattern("EEE, MMM d"))
        }
        if (e.allDay) return "$day, all day"
        val t = Clock.time
        val s = runCatching { java.time.LocalTime.parse(e.start).format(t) }.getOrDefault(e.start)
        val en = runCatching { java.time.LocalTime.parse(e.end).format(t) }.getOrNull()
        // An unparseable or equal end shows only the start time.
        return if (en == null || e.end == e.start) "$day, $s" else "$day, $s – $en"
    }
}
