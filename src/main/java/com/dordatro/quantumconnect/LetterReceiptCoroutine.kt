package com.dordatro.quantumconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends a read receipt for the opened letter to its receipt address. Network I/O. */
suspend fun sendReadReceiptOnIo(model: DeskViewModel, account: Account, letter: Letter) {
    // Runs on IO so the network send never blocks the caller's thread.
    withContext(Dispatchers.IO) {
        MailBridge.sendReadReceipt(
            model.context, account, letter.receiptTo, letter.messageId, letter.subject,
        )
    }
}
