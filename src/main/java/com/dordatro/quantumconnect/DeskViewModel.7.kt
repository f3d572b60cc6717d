package com.dordatro.quantumconnect

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeskViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both must be set before saving, sending or scheduling, or access throws.
     */
    lateinit var context: Context
    lateinit var repo: DeskRepo

    private var undoDesk: Desk? = null
    var pendingSend: Job? = null
    var pendingOut: Outgoing? = null

    var calendarBusy by mutableStateOf(false)
        private set

    private val headerCache = HashMap<String, String>()

    /**
     * The complete header of one letter, fetched from its mail server when the
     * letter has a copy there; otherwise the details kept on this phone.
     */
    fun withHeaders(letter: Letter, onReady: (text: String, note: String) -> Unit) {
        val account = desk.accounts.firstOrNull { it.id == letter.accountId }
        val local = "This letter has no copy on a mail server, so these are the details " +
                "kept on this phone."
        // Local accounts and letters without a message id have no server copy to ask.
        if (account == null || account.protocol == "local" || letter.messageId.isBlank()) {
            onReady(knownHeaders(letter), local)
            return
        }

        // A cached header is delivered at once, before this function returns.
        headerCache[letter.id]?.let { cached ->
            onReady(cached, "")
            return
        }

        viewModelScope.launch {
            try {
                // Only the fetch runs on IO; the cache and onReady run back on the main thread.
                val text = withContext(Dispatchers.IO) { fetchHeaderText(account, letter) }
                // Keep a bounded amount, so reading many letters cannot grow with them.
                if (headerCache.size > 50) headerCache.clear()
                headerCache[letter.id] = text
                onReady(text, "")
            } catch (error: Exception) {
                onReady(
                    knownHeaders(letter),
                    "Could not get the full header from the server (" +
                            MailBridge.explain(error) + "). These are the details kept on " +
                            "this phone."
                )
            }
        }
    }

    /**
     * Fetch a fresh copy of a letter from its IMAP server and replace its body,
     * format and attachments with it.
     */
    fun refreshFromServer(letter: Letter) {
        val account = desk.accounts.firstOrNull { it.id == letter.accountId } ?: return
        if (account.protocol != "imap" ||
            letter.messageId.isBlank() || letter.serverFolder.isBlank()
        ) return

        viewModelScope.launch {
            // A failed fetch or a null result leaves the letter exactly as it was, with no message
            // to the person.
            val fresh = try {
                withContext(Dispatchers.IO) { fetchFresh(account, letter) }
            } catch (_: Exception) {
                return@launch
            } ?: return@launch

            update { desk ->
                desk.copy(letters = desk.letters.map {
                    // Every other field is kept; the thirtieth one is reset to false.
                    if (it.id != letter.id) it else it.copy(
                        it.component1(), it.component2(), it.component3(), it.component4(),
                        it.component5(), it.component6(), it.component7(),
                        text = fresh.text,
                        it.component9(), it.component10(), it.component11(), it.component12(),
                        attachments = fresh.attachments,
                        it.component14(),
                        format = fresh.format,
                        html = fresh.html,
                        it.component17(), it.component18(), it.component19(), it.component20(),
                        it.component21(), it.component22(), it.component23(), it.component24(),
                        it.component25(), it.component26(), it.component27(), it.component28(),
                        it.component29(),
                        false
                    )
                })
            }
        }
    }

    /** Import the given files and pass their attachment details to [onDone]. */
    fun importFiles(uris: List<Uri>, onDone: (List<AttachmentMeta>) -> Unit) {
        // With no files, onDone is never called.
        if (uris.isEmpty()) return
        viewModelScope.launch { importAll(uris, this@DeskViewModel, onDone) }
    }

    /** Put a letter in the account's Drafts folder. */
    fun saveDraft(out: Outgoing, quiet: Boolean = false) {
        val account = desk.accounts.firstOrNull { it.id == out.accountId } ?: return
        val drafts = folderByRole(desk, account.id, "drafts") ?: return
        // Reusing replacesId makes a saved-again draft overwrite its earlier copy instead of
        // adding a second one.
        val draft = Letter(
            id = out.replacesId ?: newId(),
            accountId = account.id,
            folderId = drafts.id,
            from = Address(account.fromName, account.email),
            to = splitAddresses(out.to),
            cc = splitAddresses(out.cc),
            subject = out.subject.ifBlank { "(no subject)" },
            text = out.text,
            date = Instant.now().toString(),
            false,
            false,
            false,
            attachments = out.attachments,
            format = out.format,
            html = if (out.format == "text") "" else out.html,
            bcc = splitAddresses(out.bcc)
        )
        // The draft goes first and any letter with the same id is dropped, so ids stay unique.
        repo.update { desk ->
            desk.copy(letters = listOf(draft) + desk.letters.filter { it.id != draft.id })
        }
        // A reopened scheduled letter is replaced by this draft, so its alarm is cancelled.
        out.replacesId?.let { SendLater.cancel(context, it) }
        if (!quiet) say("Saved to Drafts")
    }

    /**
     * Send a letter. When an undo delay is set, the person is offered a chance
     * to undo before it goes out.
     */
    fun send(out: Outgoing) {
        val account = sendable(out) ?: return
        // A scheduled letter sent now must not also be sent by its alarm.
        out.replacesId?.let { SendLater.cancel(context, it) }
        // Only one send waits at a time: starting another cancels the job of the earlier one.
        pendingSend?.cancel()
        pendingOut = out
        // The undo delay is held to 0–30 seconds, so 45 becomes 30 and -5 becomes 0; at 0 no undo
        // offer is shown and the send starts at once.
        val wait = desk.undoSendSeconds.coerceIn(0, 30)
        if (wait > 0) {
            undoDesk = null
            sayWithUndo("Sending\u2026")
        }
        pendingSend = viewModelScope.launch {
            sendNow(wait, this@DeskViewModel, out, account)
        }
    }

    /**
     * Returns null after telling the person why; where recipients or server details are missing,
     * the letter is first kept in Drafts.
     */
    private fun sendable(out: Outgoing): Account? {
        val account = desk.accounts.firstOrNull { it.id == out.accountId } ?: return null
        val recipients = out.to.emailsIn() + out.cc.emailsIn() + out.bcc.emailsIn()
        if (recipients.isEmpty()) {
            say("Add at least one recipient.")
            saveDraft(out, quiet = true)
            return null
        }

        if (account.protocol != "local") {
            // With no separate outgoing password, the incoming one is used.
            val secret = account.outgoingPassword.ifBlank { account.password }
            // The "none" and "cert" methods need no password, only a host.
            val needsSecret = account.outgoingAuth != "none" && account.outgoingAuth != "cert"
            if (account.outgoingHost.isBlank() || (needsSecret && secret.isBlank())) {
                saveDraft(out, quiet = true)
                say("This account needs an outgoing server and password. The letter is in Drafts.")
                return null
            }
        }
        return account
    }

    /** Put a letter in Scheduled and plan its alarm to send it at [at]. */
    fun scheduleSend(out: Outgoing, at: Instant, quiet: Boolean = false) {
        val account = sendable(out) ?: return
        // Rescheduling a reopened letter keeps its id, so it replaces the old copy and its alarm.
        val draftId = out.replacesId ?: newId()
        // The Scheduled folder is made inside the same update, so it exists before the letter is
        // placed in it.
        repo.update { desk0 ->
            val desk = withScheduledFolder(desk0, account.id)
            val scheduled = scheduledLetter(desk, out, at, draftId)
            desk.copy(letters = listOf(scheduled) + desk.letters.filter { it.id != draftId })
        }
        SendLater.plan(context, draftId, at)
        if (!quiet) say("Scheduled for ${sendLaterLabel(at.atZone(ZoneId.systemDefault()))}")
    }

    /**
     * Read on every access, so a change of the phone's zone is picked up.
     */
    val zone: ZoneId
        get() = ZoneId.systemDefault()

}
