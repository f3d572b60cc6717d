package com.dordatro.quantumconnect

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DeskViewModel(app: Application) : AndroidViewModel(app) {

    private var flushJob: Job? = null
    private var lastCalendarSync = 0L
    private var lastQuietCheck = 0L
    private var noticeCounter = 0L
    private var openedOnce = false

    /** A send that can still be undone, and the mail it carries. */
    internal var pendingOut: Outgoing? = null
    internal var pendingSend: Job? = null

    private var undoDesk: Desk? = null

    internal val context: Context = app.applicationContext

    internal val repo = DeskRepo.get(app)

    var busy by mutableStateOf(false)
        internal set

    var notice by mutableStateOf<Notice?>(null)
        private set

    /** Ids being downloaded right now. */
    var downloading by mutableStateOf<Set<String>>(emptySet())
        private set

    private val flushLock = Mutex()

    internal val waitingForNetwork: MutableSet<String> = LinkedHashSet()

    // Once the default network is validated again, retry what waited for it.
    private val networkWatcher = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Updates from a network that is not validated leave the waiting ids alone.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return
            viewModelScope.launch {
                // Take and clear the ids before syncing, so ids added while the sync runs wait for
                // the next validated update and are not dropped.
                val ids = waitingForNetwork.toList()
                waitingForNetwork.clear()
                if (ids.isNotEmpty()) sync(ids, "inbox", true)
            }
        }
    }

    init {
        // If registering fails, it is ignored and waiting ids are only retried by later syncs.
        try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(networkWatcher)
        } catch (_: Exception) { }
    }

    private val headerCache = HashMap<String, String>()

    var calendarBusy by mutableStateOf(false)
        internal set

    var noPhoneCalendars by mutableStateOf(false)
        private set

    val desk: Desk get() = repo.desk

    fun clearNotice() { notice = null }

    fun say(text: String) {
        // Any plain notice ends the chance to undo the last act. Only sayWithUndo keeps the
        // snapshot.
        undoDesk = null
        // The counter makes each notice new, even when the text repeats.
        notice = Notice(++noticeCounter, text)
    }

    /** Like [say], but with an Undo. */
    private fun sayWithUndo(text: String) {
        notice = Notice(++noticeCounter, text, true)
    }

    fun update(block: (Desk) -> Desk) {
        repo.update(block)
        scheduleFlush()
    }

    /**
     * Do something with an Undo: the previous state is kept and an Undo note
     * is shown.
     */
    fun act(message: String, block: (Desk) -> Desk) {
        val before = repo.desk
        repo.update(block)
        // Set after the update, so the snapshot is the desk from before this change only.
        undoDesk = before
        sayWithUndo(message)
        scheduleFlush()
    }

    /**
     * Undo the last change. A pending send is cancelled and kept as a draft;
     * otherwise the desk from before the last [act] comes back, and the
     * remote deletes and tombstones of its mail are forgotten.
     */
    fun undo() {
        // First case: a send that is still pending. Cancelling it keeps the
        // mail as a draft.
        pendingSend?.let { job ->
            job.cancel()
            pendingSend = null
            // The mail is kept as a draft only if it was recorded with the pending job.
            pendingOut?.let { out -> saveDraft(out, true) }
            pendingOut = null
            say("Not sent. It's in Drafts.")
            return
        }

        val before = undoDesk ?: return
        // Cleared before restoring, so a second undo does nothing.
        undoDesk = null
        repo.update { now ->
            // Change the fields, keep the rows.
            // A row that arrived after the change simply stays.
            val touched = before.letters.map { it.id }.toSet()
            val undone = before.letters.map { m ->
                // Server facts come from the live row, not from the
                // snapshot, so undo does not throw away them as well.
                val live = now.letters.firstOrNull { l -> l.id == m.id }
                // A row gone from the live desk, such as one the change removed, comes back
                // exactly as it was in the snapshot.
                if (live == null) m else m.copy(
                    serverFolder = live.serverFolder,
                    serverSeen = live.serverSeen,
                    serverFlagged = live.serverFlagged)
            }
            // Rows not in the snapshot go after the restored ones, so the snapshot order comes
            // first.
            val later = now.letters.filter { it.id !in touched }
            // Same "accountId|messageId" key as tombstones and server deletes. Every snapshot row
            // counts, even one the change left alone, so all of their pending deletes are dropped.
            val revived = before.letters.map { "${it.accountId}|${it.messageId}" }.toSet()
            now.copy(
                letters = undone + later,
                rules = before.rules,
                contacts = before.contacts,
                serverDeletes = now.serverDeletes.filter {
                    "${it.accountId}|${it.messageId}" !in revived },
                // The mail is back, so it is not dead.
                tombstones = now.tombstones.filter { it !in revived })
        }
        scheduleFlush()
    }

    override fun onCleared() {
        try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(networkWatcher)
        } catch (_: Exception) { }
        super.onCleared()
    }

    /**
     * A letter was opened. If it asks for a read receipt that is not done yet,
     * it is marked done and, where allowed, the receipt is sent.
     */
    fun letterOpened(letterId: String) {
        val letter = desk.letters.firstOrNull { it.id == letterId } ?: return
        if (letter.receiptTo.isNotBlank() && !letter.receiptDone) {
            // Marked done before the allow check and the send, so a refused or failed receipt is
            // never tried again when the letter is reopened.
            repo.update { d ->
                d.copy(letters = d.letters.map {
                    if (it.id == letterId) it.copy(receiptDone = true) else it
                })
            }
            val account = desk.accounts.firstOrNull { it.id == letter.accountId } ?: return
            if (!receiptAllowed(desk, account, letter)) return
            viewModelScope.launch {
                try {
                    ConnectionLog.begin(context, account, "Read receipt")
                    NetworkState.withRetry(context, account, "Read receipt") {
                        Smtp.sendReceipt(context, account, letter)
                    }
                    ConnectionLog.line(context, account, "Read receipt sent to " + letter.receiptTo)
                    say("Read receipt sent to " + letter.receiptTo)
                } catch (e: Exception) {
                    ConnectionLog.failure(context, account, "Read receipt", e)
                }
            }
        }
    }

    /** First open of this model: runs one quiet check. */
    fun syncOnOpen() {
        if (openedOnce) return
        openedOnce = true
        quietCheck()
    }

    /**
     * Return to the foreground: pending sends are kicked, and once opened,
     * a quiet check runs if the last one is over a minute old or an account
     * that can connect shows an error.
     */
    fun syncOnResume() {
        // Runs on every resume, even before the first open.
        SendLater.kick(context, desk)
        if (!openedOnce) return
        val stale = System.currentTimeMillis() - lastQuietCheck > 60_000L
        // Skip only when the last check is under a minute old and no account that can connect
        // shows an error.
        if (!stale && desk.accounts.none { it.lastError.isNotBlank() && canConnect(it) }) return
        quietCheck()
    }

    fun syncWhileShown() {
        // 115 000 ms, just under two minutes between checks while shown. Push accounts are
        // skipped.
        if (System.currentTimeMillis() - lastQuietCheck < 115_000L) return
        quietCheck(true)
    }

    // Quietly syncs the inbox of every account that can connect; with
    // skipPush, accounts that want push are left out.
    private fun quietCheck(skipPush: Boolean = false) {
        val ids = desk.accounts
            .filter { canConnect(it) && !(skipPush && wantsPush(it)) }
            .map { it.id }
        if (ids.isEmpty()) return
        // Stamped only when something is synced, so with no eligible accounts the next call checks
        // again.
        lastQuietCheck = System.currentTimeMillis()
        sync(ids, "inbox", true)
    }
}
