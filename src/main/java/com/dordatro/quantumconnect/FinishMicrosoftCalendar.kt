/*
 * Builds a Microsoft calendar source from a finished sign-in and discovers its calendars on the IO
 * dispatcher. On success it adds the source and its calendars to the model. On failure the model
 * shows a message instead.
 */
package com.dordatro.quantumconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishMicrosoftCalendar(
    model: DeskViewModel,
    id: String,
    signIn: MicrosoftSignIn,
    accountId: String,
) {
    // The label is just Outlook when the email is blank, otherwise Outlook followed by the email
    // in brackets.
    val source = CalendarSource(
        id,
        "microsoft", "Outlook${if (signIn.email.isBlank()) "" else " (${signIn.email})"}",
        username = signIn.email, secret = signIn.refreshToken, accountId = accountId,
    )
    val discovered = withContext(Dispatchers.IO) { microsoftCalendarsResult(model, source) }
    discovered.onSuccess { cals ->
        // Prefer a refresh token rotated during discovery over the one from sign-in.
        val fresh = MicrosoftAuth.latestRefresh("calendar:$id") ?: source.secret
        model.addSource(source.copy(secret = fresh, calendars = cals))
    }.onFailure { model.say("Microsoft calendar: ${CalendarSync.calendarProblem(it)}") }
}
