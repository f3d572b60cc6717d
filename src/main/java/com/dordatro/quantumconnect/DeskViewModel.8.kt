package com.dordatro.quantumconnect

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeskViewModel(app: Application) : AndroidViewModel(app) {

    private val context: Context = app.applicationContext
    val repo = DeskRepo(context)

    /** When calendars were last synced on opening the calendar — throttles quiet syncs. */
    private var lastCalendarSync = 0L

    /**
     * Pull fresh events from the calendars. A null id syncs every calendar; an id syncs just
     * that one. [quiet] suppresses the message shown when the sync is done.
     */
    fun syncCalendars(sourceId: String? = null, quiet: Boolean = false) {
        if (desk.calendarSources.isEmpty()) return
        viewModelScope.launch {
            setCalendarBusy(true)
            // The finally clears the busy flag even when a sync throws.
            try {
                // A null result from syncOne gives an empty map, which shows "Calendars synced".
                // If the source is gone by then, the message is labelled "Calendar".
                val messages = if (sourceId == null) CalendarSync.syncAll(context, repo)
                               else CalendarSync.syncOne(context, repo, sourceId)?.let { mapOf((desk.calendarSources.firstOrNull { c -> c.id == sourceId }?.name
                                   ?: "Calendar") to it) } ?: emptyMap()
                EventReminders.schedule(context, desk)   // reschedule reminders for the synced events
                // When several calendars report, only the first message is shown.
                if (!quiet) say(if (messages.isEmpty()) "Calendars synced"
                                else messages.entries.first().let { "${it.key}: ${it.value}" })
            } finally { setCalendarBusy(false) }
        }
    }

    /**
     * The calendar was just opened — sync quietly, at most once every two minutes.
     */
    fun calendarOpened() {
        // The first call always syncs because lastCalendarSync starts at 0. The stamp is set
        // before the sync runs, so a failed quiet sync still holds off retries for 120_000 ms (two
        // minutes).
        if (System.currentTimeMillis() - lastCalendarSync < 120_000L) return
        lastCalendarSync = System.currentTimeMillis()
        syncCalendars(quiet = true)
    }

    /**
     * Add or change one calendar event. An event on the phone's calendar is written there and
     * that calendar is synced again. An event on any other calendar is stored here marked
     * pending and its calendar is synced.
     */
    fun saveEvent(ev: CalEvent, isNew: Boolean) {
        val source = desk.calendarSources.firstOrNull { it.id == ev.sourceId }
        if (source == null) {
            // The event belongs to no known calendar — keep it locally.
            repo.update { d ->
                val events = d.events
                // Replaces the event with the same id in place, keeping list order; otherwise
                // appends it.
                d.copy(events = if (events.any { it.id == ev.id }) events.map { if (it.id == ev.id) ev else it }
                                else events + ev)
            }
            EventReminders.schedule(context, desk)
            return
        }
        when (source.kind) {
            "phone" -> viewModelScope.launch {
                try {
                    // The phone-calendar write runs on the IO dispatcher, off the main thread.
                    withContext(Dispatchers.IO) { CalendarSync.writePhoneEvent(context, ev, isNew) }
                    // Sync that calendar again so the saved event shows.
                    CalendarSync.syncOne(context, repo, source.id)
                    EventReminders.schedule(context, desk)
                } catch (e: Exception) {
                    say("Couldn't save to the phone's calendar: ${CalendarSync.calendarProblem(e)}")
                }
            }
            else -> {
                // Keep the event visible right away, marked pending.
                val pending = if (isNew || ev.pending == "create") "create"
                              else "update"
                val staged = ev.copy(pending = pending)
                repo.update { d ->
                    val events = d.events
                    d.copy(events = if (events.any { it.id == ev.id }) events.map { if (it.id == ev.id) staged else it }
                                    else events + staged)
                }
                syncCalendars(source.id, quiet = true)
            }
        }
    }

    /**
     * Remove one calendar event. A phone-calendar event is deleted from the phone's calendar
     * and that calendar is synced again; any other event is marked pending delete and its
     * calendar is synced, unless it was still pending create.
     */
    fun deleteEvent(ev: CalEvent) {
        val source = desk.calendarSources.firstOrNull { it.id == ev.sourceId }
        if (source == null) {
            repo.update { d -> d.copy(events = d.events.filterNot { it.id == ev.id }) }
            EventReminders.schedule(context, desk)
            return
        }
        when (source.kind) {
            "phone" -> viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) { CalendarSync.deletePhoneEvent(context, ev) }
                    CalendarSync.syncOne(context, repo, source.id)
                } catch (e: Exception) {
                    say("Couldn't delete from the phone's calendar: ${CalendarSync.calendarProblem(e)}")
                }
            }
            else -> {
                // Still pending create — just drop it here.
                if (ev.pending == "create") {
                    repo.update { d -> d.copy(events = d.events.filterNot { it.id == ev.id }) }
                } else {
                    repo.update { d ->
                        d.copy(events = d.events.map { if (it.id == ev.id) it.copy(pending = "delete") else it })
                    }
                    syncCalendars(source.id, quiet = true)
                }
            }
        }
    }
}
