package com.dordatro.quantumconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Pull older" — fetch a further page of older letters from the mail server (off the main
 *  thread). */
suspend fun pullOlderPage(
    model: DeskViewModel,
    account: Account,
    mailbox: String,
    have: Int,
    knownMessageIds: Set<String>,
): PullResult = withContext(Dispatchers.IO) {
    // The page size is fixed at 30. have and the known ids pass to the bridge unchanged.
    MailBridge.pull(
        model.context, account, mailbox, 30,
        have, knownMessageIds,
    )
}
