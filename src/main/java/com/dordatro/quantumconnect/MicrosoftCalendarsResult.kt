/*
 * Lists Graph calendars with a token from MicrosoftAuth, turning anything thrown, including token
 * fetching, into a failed Result rather than propagating it.
 */
package com.dordatro.quantumconnect

suspend fun microsoftCalendarsResult(
    model: DeskViewModel,
    source: CalendarSource,
): Result<List<RemoteCalendar>> =
    try {
        val http: CalHttp = OkCalHttp.bearer(MicrosoftAuth.calendarToken(model.context, source))
        Result.success(GraphCalendar(http).calendars())
    } catch (t: Throwable) {
        Result.failure(t)
    }
