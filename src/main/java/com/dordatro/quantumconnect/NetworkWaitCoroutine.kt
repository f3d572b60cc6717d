package com.dordatro.quantumconnect

import kotlinx.coroutines.delay

/** Pause briefly for the network to settle, then sync everything that was waiting for it. */
suspend fun waitThenSync(model: DeskViewModel) {
    if (model.waitingForNetwork.isEmpty()) return
    delay(1500)
    // Take a snapshot before clearing. Ids queued after the clear wait for the next call.
    val ids = model.waitingForNetwork.toList()
    model.waitingForNetwork.clear()
    model.sync(ids, "inbox", true)
}
