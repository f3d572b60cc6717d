package com.dordatro.quantumconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save a calendar link, resolved on the IO thread; onDone gets null on success, else the problem text. */
suspend fun addCalendarLinkCoroutine(
    url: String, name: String, model: DeskViewModel, onDone: (String?) -> Unit) {
    val r = withContext(Dispatchers.IO) {
        // A link is fetched with no credentials. Only the name is trimmed; the URL is passed as
        // given.
        runCatching { CalendarSync.connectLink(OkCalHttp.anonymous(), url, name.trim()) }
    }
    r.onSuccess { src -> model.addSource(src); onDone(null) }
    r.onFailure { onDone(CalendarSync.calendarProblem(it)) }
}
