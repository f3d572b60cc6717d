package com.dordatro.quantumconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connect a CalDAV calendar on the IO thread; onDone gets null on success, else the problem text. */
suspend fun addCalDavCoroutine(
    username: String, password: String, name: String, server: String, accountId: String,
    model: DeskViewModel, onDone: (String?) -> Unit) {
    val r = withContext(Dispatchers.IO) {
        runCatching {
            // The username is trimmed for both the Basic credentials and the saved source; the
            // password is passed as given.
            CalendarSync.connectCalDav(
                OkCalHttp.basic(username.trim(), password), name, server,
                username.trim(), password, accountId)
        }
    }
    r.onSuccess { src -> model.addSource(src); onDone(null) }
    // Failures reach onDone as text and are never rethrown.
    r.onFailure { onDone(CalendarSync.calendarProblem(it)) }
}
