/*
 * Fetches one calendar source's calendar list on the IO dispatcher, using the client that matches
 * its kind. It then merges the rows into the matching source in the repository and starts a sync
 * for that source, or shows a message if the fetch failed.
 */
package com.dordatro.quantumconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks the provider for its list of calendars again.
suspend fun refreshCalendarList(source: CalendarSource, model: DeskViewModel, sourceId: String) {
    val found = withContext(Dispatchers.IO) {
        // A throw from any client or token lookup becomes a failed result instead of escaping the
        // coroutine.
        runCatching {
            // An unknown kind yields the calendars already stored on the source.
            when (source.kind) {
                "caldav" -> CalDav(OkCalHttp.basic(source.username, source.secret)).calendars(source.home)
                "google" -> GoogleCalendarApi(OkCalHttp.bearer(GoogleAuth.accessToken(source))).calendars()
                "microsoft" -> GraphCalendar(OkCalHttp.bearer(MicrosoftAuth.calendarToken(model.context, source))).calendars()
                "phone" -> PhoneCalendar.calendars(model.context)
                else -> source.calendars
            }
        }
    }
    found.onSuccess { rows ->
        model.repo.update { d ->
            d.copy(calendarSources = d.calendarSources.map { s ->
                if (s.id != sourceId) s
                else s.copy(calendars = CalendarSync.refreshedCalendars(s.calendars, rows))
            })
        }
        model.syncCalendars(sourceId, true)
    }
    found.exceptionOrNull()?.let { model.say(CalendarSync.calendarProblem(it)) }
}
