/*
 * Lists Google calendars with a bearer token, turning anything thrown, including token failures,
 * into a failed Result.
 */
package com.dordatro.quantumconnect

suspend fun googleCalendarsResult(source: CalendarSource): Result<List<RemoteCalendar>> =
    try {
        val http: CalHttp = OkCalHttp.bearer(GoogleAuth.accessToken(source))
        Result.success(GoogleCalendarApi(http).calendars())
    } catch (t: Throwable) {
        Result.failure(t)
    }
