package com.dordatro.quantumconnect

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Writes the event to the phone calendar on the worker. */
private suspend fun saveEventWork(isNew: Boolean, ev: CalEvent) =
        withContext(Dispatchers.IO) {
                // Only inserts take a target calendar; updates pass none.
                if (isNew) PhoneCalendar.insert(context, ev, ev.calendarId, zone, desk.defaultReminder)
                else PhoneCalendar.update(context, ev, zone, desk.defaultReminder)
        }

/** Waits out the delay, then delivers the message; on failure it is saved to Drafts. */
private suspend fun sendWork(delaySeconds: Int, out: Outgoing, account: Account) {
    // Multiplying by 1000L keeps the milliseconds in Long, so large delays cannot overflow Int. A
    // zero or negative delay sends at once.
    if (delaySeconds > 0) delay(delaySeconds * 1000L)
    // The pending send is cleared only after the delay, so it stays cancellable until delivery
    // starts.
    pendingSend = null
    pendingOut = null
    // The finally block resets busy even if delivery, saving the draft or say throws.
    busy = true
    try {
        try {
            deliverOutgoing(context, repo, out)
            if (out.sourceId != null) scheduleFlush()
            say(if (account.protocol == "local") "Filed in Sent on this device" else "Sent")
        } catch (e: Exception) {
            ConnectionLog.failure(context, account, "Send", e)
            saveDraft(out, true)
            // An IllegalStateException's own message is shown as is, or an empty string if it has
            // none.
            val why = if (e is IllegalStateException) e.message ?: "" else MailBridge.explain(e)
            say("Not sent, saved to Drafts: $why")
        }
    } finally { busy = false }
}

/** Pulls one mailbox on the worker. */
private suspend fun syncPull(
    account: Account, mailbox: String, knownOutbox: Set<String>,
): PullResult = withContext(Dispatchers.IO) {
    MailBridge.pull(context, account, mailbox, knownOutbox = knownOutbox)
}

/** Checks a connection on the worker. */
private suspend fun testResult(account: Account): TestOutcome =
        withContext(Dispatchers.IO) { MailBridge.test(context, account) }

/** Downloads one attachment on the worker. */
private suspend fun fetchAttachmentWork(account: Account, letter: Letter, attachment: AttachmentMeta, file: File) =
        withContext(Dispatchers.IO) { MailBridge.fetchAttachment(context, account, letter, attachment, file) }

/** Reads the raw headers on the worker. */
private suspend fun headersText(account: Account, letter: Letter): String =
        withContext(Dispatchers.IO) { MailBridge.fetchHeaders(context, account, letter) }

/** Downloads the full original message into the file on the worker. */
private suspend fun fetchOriginalWork(account: Account, letter: Letter, file: File) =
        withContext(Dispatchers.IO) { MailBridge.fetchOriginal(context, account, letter, file) }
