package com.dordatro.quantumconnect

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DeskViewModel(app: Application) : AndroidViewModel(app) {

    /** Debounce: wait briefly so a run of rapid edits becomes one batched flush. */
    private var flushJob: Job? = null
    /** When calendars were last synced on opening the calendar — throttles quiet syncs. */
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
            // waitThenSync takes and clears the ids before syncing, so ids added while the sync
            // runs wait for the next validated update and are not dropped.
            viewModelScope.launch { waitThenSync(this@DeskViewModel) }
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
                        sendReadReceiptOnIo(this@DeskViewModel, account, letter)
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

    fun sync(accountIds: List<String>, folderKey: String, quiet: Boolean) {
        // Only one sync or load runs at a time, and busy is cleared only once all accounts are
        // done.
        if (busy) return
        val targets = desk.accounts
            .filter { it.id in accountIds && it.protocol != "local" && it.enabled }
        if (targets.isEmpty()) {
            if (!quiet) say("These letters stay on this device.")
            return
        }
        viewModelScope.launch {
            busy = true
            val errors = mutableListOf<String>()
            var received = 0
            flushNow()

            for (account in targets) {
                if (!canConnect(account)) {
                    // Not signed in: a note for the human, not a crash.
                    errors += "${account.name} needs a " +
                        (if (account.incomingAuth == "oauth2") "token" else "password") + "."
                    // One account lacking credentials does not stop the others.
                    continue
                }
                val folder = mailboxFor(
                    desk,
                    account,
                    folderKey,
                ) ?: continue
                // POP3 only has INBOX, so any other folder is skipped for those accounts.
                if (account.protocol == "pop3" && folder != "INBOX") continue

                try {
                    ConnectionLog.begin(context, account, "Sync $folder")
                    val known = knownIds(desk, account.id)
                    val fetched = NetworkState.withRetry(context, account, "Sync") {
                        syncPull(account, folder, known)
                    }
                    val before = desk.letters.size
                    repo.update { d -> ingest(d, account.id, fetched) }

                    // Starred counts as an inbox view for afterCheck.
                    val isInboxKey = folderKey == "inbox" || folderKey == "starred"
                    afterCheck(context, repo, account, isInboxKey)
                    // The count is taken after afterCheck, so anything it adds or removes counts
                    // too. With 40 letters before and 43 after, received grows by 3.
                    val after = desk.letters.size

                    received += (after - before)
                    waitingForNetwork.remove(account.id)
                } catch (cause: Exception) {
                    ConnectionLog.failure(context, account, "Sync", cause)
                    val transient = NetworkState.isTransient(cause)
                    // A transient failure keeps the account in waitingForNetwork until a later
                    // sync succeeds.
                    if (transient) waitingForNetwork.add(account.id)
                    val reason = if (transient) NetworkState.describe(context, cause)
                                 else MailBridge.explain(cause)
                    repo.update { d ->
                        d.copy(accounts = d.accounts.map {
                            if (it.id == account.id) it.copy(lastError = reason) else it
                        })
                    }

                    // Quiet syncs hide transient network errors from the user, but lastError above
                    // still records them.
                    if (!(quiet && transient)) errors += "${account.name}: $reason"
                }
            }

            busy = false
            val summary = when {
                errors.isNotEmpty() -> errors.joinToString(" ")
                received > 0 -> if (received == 1) "1 new letter" else "$received new letters"
                // A quiet sync with nothing new and no errors shows nothing.
                quiet -> ""
                else -> "Up to date"
            }
            if (summary.isNotBlank()) say(summary)
        }
    }

    // Fetch a page of older mail and show what came back
    fun loadOlder(accountIds: List<String>, folderKey: String) {
        if (busy) return
        val targets = desk.accounts
            .filter { it.id in accountIds && canConnect(it) }

        // Unlike sync, this returns without any message when nothing can connect.
        if (targets.isEmpty()) return

        viewModelScope.launch {
            busy = true
            var added = 0
            val errors = mutableListOf<String>()
            for (account in targets) {
                val folder = mailboxFor(
                    desk,
                    account,
                    folderKey,
                ) ?: continue
                if (account.protocol == "pop3" && folder != "INBOX") continue

                // The count of letters already held is the paging offset. POP3 letters are matched
                // by their "pop:" uid prefix, others by server folder. With 50 held, the page
                // request passes 50.
                val already = desk.letters
                    .count {
                        it.accountId == account.id &&
                            (if (account.protocol == "pop3") it.remoteUid.startsWith("pop:")
                             else it.serverFolder == folder)
                    }

                try {
                    ConnectionLog.begin(context, account, "Load older in $folder")
                    val known = knownIds(desk, account.id)
                    val fetched = NetworkState.withRetry(context, account, "Load older") {
                        pullOlderPage(this@DeskViewModel, account, folder, already, known)
                    }
                    val before = desk.letters.size
                    repo.update { d -> ingest(d, account.id, fetched) }
                    val after = desk.letters.size
                    added += (after - before)
                } catch (cause: Exception) {
                    ConnectionLog.failure(context, account, "Load older", cause)
                    errors += "${account.name}: ${MailBridge.explain(cause)}"
                }
            }
            busy = false
            say(when {
                errors.isNotEmpty() -> errors.joinToString(" ")
                added == 0 -> "No older letters"
                else -> "$added older letters"
            })
        }
    }

    // --- Background flush of pending server work -----------------
    // Mailboxes that can't connect are skipped.

    // Schedule a flush after a 6-second debounce; each call restarts the wait.
    internal fun scheduleFlush() {
        // When there is no server work, a flush that is already scheduled is left to run rather
        // than cancelled.
        if (!hasServerWork(desk)) return
        flushJob?.cancel()
        flushJob = viewModelScope.launch {
            delay(6000)
            flushNow()
        }
    }

    // Perform the actual flush: for each reachable IMAP mailbox, create locally added folders on the
    // server, replay pending work, stamp results, and log the lifecycle in the connection log.
    // Mutex-guarded so two flushes never run at once.
    private suspend fun flushNow() {
        // withLock suspends instead of skipping, so a flush that fires while another runs waits
        // and then does its own full pass.
        flushLock.withLock {
            for (account in desk.accounts) {
                if (account.protocol != "imap") continue
                if (!canConnect(account)) continue
                // First, create any mailbox the user added locally so it exists server-side.
                // A folder that fails is skipped and left for a later flush.
                for (folder in desk.folders.filter {
                    // Only custom folders with a blank remotePath are created. Once a path is
                    // stored, later flushes leave that folder alone.
                    it.accountId == account.id && it.role == "custom" && it.remotePath.isBlank() }) {
                    try {
                        val realPath = withContext(Dispatchers.IO) {
                            // The path the call returns is what gets stored, not folder.name.
                            MailBridge.createFolder(context, account, folder.name, null)
                        }
                        repo.update { d -> d.copy(folders = d.folders.map {
                            if (it.id == folder.id) it.copy(remotePath = realPath) else it }) }
                    } catch (_: Exception) {
                    }
                }
                val pending = serverTasks(desk, account)
                if (pending.isEmpty()) continue
                undoDesk = null // any new server work invalidates the session undo
                try {
                    ConnectionLog.begin(context, account, "Server changes (${pending.size})")
                    val done = NetworkState.withRetry(context, account, "Server changes") {
                        withContext(Dispatchers.IO) { flushNowDone(this@DeskViewModel, account, pending) }
                    }
                    // An exception before this point skips it, so no result is stamped for a
                    // failed batch.
                    repo.update { d -> applyDone(d, account.id, done) }
                } catch (e: Exception) {
                    ConnectionLog.failure(context, account, "Server changes", e)
                    if (NetworkState.isTransient(e)) {
                        waitingForNetwork.add(account.id) // wait for coverage before retrying
                    } else {
                        // The catch is inside the account loop, so one account's error is stored
                        // as its lastError and the remaining accounts are still flushed.
                        val why = MailBridge.explain(e)
                        repo.update { d -> d.copy(accounts = d.accounts.map {
                            if (it.id == account.id) it.copy(lastError = why) else it }) }
                    }
                }
            }
        }
    }

    /** Make a folder. For IMAP it is made on the server first and only added here
     *  once the server has made it; otherwise it lives only on this phone. */
    fun createFolder(accountId: String, name: String, parentId: String?, onDone: (MailFolder?) -> Unit) {
        val account = desk.accounts.firstOrNull { it.id == accountId } ?: return
        // A slash becomes a dash, so "Bills/Tax" is kept as the one name "Bills-Tax".
        val safe = name.trim().replace("/", "-")
        if (safe.isEmpty()) return
        // Names clash regardless of case, but only with custom folders of the same account.
        if (desk.folders.any {
                it.accountId == accountId && it.name.equals(safe, ignoreCase = true) && it.role == "custom"
            }) {
            say("There is already a folder called $safe.")
            return
        }
        if (account.protocol != "imap") {
            // Not IMAP: the folder is only kept on this phone.
            val folder = MailFolder(newId(), accountId, safe, "custom")
            repo.update { it.copy(folders = it.folders + folder) }
            say(if (account.protocol == "pop3") "Folder made on this phone (POP3 has no server folders)." else "Folder made")
            onDone(folder)
            return
        }
        if (!canConnect(account)) {
            say("${account.name} needs its password before folders can be made on the server.")
            return
        }
        // An unknown parent, or one without a server path, gives a null parent path.
        val parentPath = parentId?.let { pid -> desk.folders.firstOrNull { it.id == pid }?.remotePath }
        viewModelScope.launch {
            busy = true
            try {
                // The folder is stored only after the server returns its path. On failure nothing
                // is stored and onDone gets null.
                val path = withContext(Dispatchers.IO) { createFolderPath(this@DeskViewModel, account, safe, parentPath) }
                val folder = MailFolder(newId(), accountId, safe, "custom", path)
                repo.update { it.copy(folders = it.folders + folder) }
                say("Folder $safe made on the server")
                onDone(folder)
            } catch (e: Exception) {
                say("Folder not made: ${MailBridge.explain(e)}")
                onDone(null)
            } finally {
                // Busy is cleared whether the call succeeds or fails.
                busy = false
            }
        }
    }

    /** Rename a folder: on the server too for IMAP folders that have a server path,
     *  otherwise only the name on this phone. */
    fun renameFolder(folderId: String, newName: String) {
        val folder = desk.folders.firstOrNull { it.id == folderId } ?: return
        val account = desk.accounts.firstOrNull { it.id == folder.accountId } ?: return
        val safe = newName.trim().replace("/", "-")
        // A blank or unchanged name does nothing and shows no message.
        if (safe.isEmpty() || safe == folder.name) return
        if (account.protocol == "imap" && !folder.remotePath.isBlank()) {
            viewModelScope.launch {
                busy = true
                try {
                    // Push pending changes before the server path changes.
                    flushNow()
                    val old = folder.remotePath
                    val newPath = withContext(Dispatchers.IO) { renameFolderPath(this@DeskViewModel, account, old, safe) }
                    // Letters filed under the old server path on this account are moved to the new
                    // path, so they still point at the renamed folder.
                    repo.update { d ->
                        d.copy(
                            folders = d.folders.map { f ->
                                if (f.id == folderId) f.copy(name = safe, remotePath = newPath) else f
                            },
                            letters = d.letters.map { l ->
                                if (l.accountId == account.id && l.serverFolder == old) l.copy(serverFolder = newPath) else l
                            }
                        )
                    }
                    say("Renamed to $safe")
                } catch (e: Exception) {
                    say("Not renamed: ${MailBridge.explain(e)}")
                } finally {
                    busy = false
                }
            }
        } else {
            // Letters are left alone here because no server path changes.
            repo.update { d ->
                d.copy(folders = d.folders.map { if (it.id == folderId) it.copy(name = safe) else it })
            }
        }
    }

    /** Deletes a folder. Its letters move to the Trash. */
    fun deleteFolder(folderId: String, onDone: () -> Unit) {
        // A missing folder or account returns without a message, and onDone never runs.
        val folder = desk.folders.find { it.id == folderId } ?: return
        val account = desk.accounts.find { it.id == folder.accountId } ?: return
        // Ids are taken before launching, so letters filed into the folder afterwards are not
        // moved.
        val inside = desk.letters.filter { it.folderId == folderId }.map { it.id }.toSet()
        viewModelScope.launch {
            busy = true
            try {
                // Letters go to Trash first, so if the server step below throws, they stay in
                // Trash and the folder stays listed.
                repo.update { moveToRole(it, inside, "trash") }
                if (account.protocol == "imap" && folder.remotePath.isNotBlank()) {
                    if (!canConnect(account)) throw IllegalStateException(
                        "${account.name} needs its password."
                    )
                    flushNow()
                    withContext(Dispatchers.IO) { deleteMailFolder(this@DeskViewModel, account, folder) }
                }
                repo.update { d ->
                    d.copy(folders = d.folders.filterNot { it.id == folderId })
                }
                say(
                    if (inside.isEmpty()) "Folder deleted"
                    else "Folder deleted; its letters are in Trash"
                )
                onDone()
            } catch (e: Exception) {
                // Only the password check throws IllegalStateException here; its message is shown
                // as written, other errors go through MailBridge.explain.
                val reason = if (e is IllegalStateException) e.message
                    else MailBridge.explain(e)
                say("Folder not deleted: $reason")
            } finally { busy = false }
        }
    }

    /** Makes a filename safe to save under. */
    internal fun safeName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(120).ifBlank { "attachment" }

    /** Where an attachment lives on this phone, so it is downloaded once and
     *  reopened afterwards. */
    fun attachmentFile(letter: Letter, attachment: AttachmentMeta): File =
        attachmentCacheFile(context, letter, attachment)

    /** Loads an attachment in the background. [onReady] runs once the file is there —
     *  use it to open the attachment, not in place of the load. */
    fun withAttachment(letter: Letter, attachment: AttachmentMeta, onReady: (File) -> Unit) {
        val file = attachmentFile(letter, attachment)
        // Already on this phone — open it straight away.
        if (file.exists() && file.length() > 0) {
            onReady(file)
            return
        }
        val account = desk.accounts.find { it.id == letter.accountId }
        if (account == null || account.protocol == "local" || attachment.part.isBlank()) {
            say("This attachment is not available on this phone.")
            return
        }
        // Keyed per letter, so the same part number in two letters downloads separately.
        val key = "${letter.id}/${attachment.part}"
        if (key in downloading) return   // a second tap is not a second download

        viewModelScope.launch {
            downloading = downloading + key
            try {
                fetchAttachmentWork(account, letter, attachment, file)
                onReady(file)
            } catch (e: Exception) {
                say("Could not download ${attachment.name}: ${MailBridge.explain(e)}")
            } finally {
                // Cleared in finally, so a failed download can be retried with another tap.
                downloading = downloading - key
            }
        }
    }

    /** Fetches the original message file from the server and hands it to [onReady].
     *  A local mailbox, or a letter without a message id, has nothing to download. */
    fun withOriginal(letter: Letter, onReady: (File) -> Unit) {
        val account = desk.accounts.find { it.id == letter.accountId }
        if (account == null || account.protocol == "local" || letter.messageId.isBlank()) {
            say("This letter has no copy on a mail server.")
            return
        }
        val file = File(
            context.cacheDir,
            "attachments/${letter.id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60)}/original.eml"
        )
        viewModelScope.launch {
            say("Getting the original from the server…")
            try {
                fetchOriginalWork(account, letter, file)
                onReady(file)
            } catch (e: Exception) {
                say("Could not get the original: ${MailBridge.explain(e)}")
            }
        }
    }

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
                val text = headersText(account, letter)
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
                withContext(Dispatchers.IO) { refetchLetter(this@DeskViewModel, account, letter) }
            } catch (_: Exception) {
                return@launch
            } ?: return@launch

            update { desk ->
                desk.copy(letters = desk.letters.map {
                    // Every other field is kept; bodyKept is reset to false.
                    if (it.id != letter.id) it else it.copy(
                        text = fresh.text,
                        attachments = fresh.attachments,
                        format = fresh.format,
                        html = fresh.html,
                        bodyKept = false
                    )
                })
            }
        }
    }

    /** Import the given files and pass their attachment details to [onDone]. */
    fun importFiles(uris: List<Uri>, onDone: (List<AttachmentMeta>) -> Unit) {
        // With no files, onDone is never called.
        if (uris.isEmpty()) return
        viewModelScope.launch { importFilesCoroutine(uris, this@DeskViewModel, onDone) }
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
            unread = false,
            starred = false,
            flagged = false,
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
            sendWork(wait, out, account)
        }
    }

    /**
     * Returns null after telling the person why; where recipients or server details are missing,
     * the letter is first kept in Drafts.
     */
    private fun sendable(out: Outgoing): Account? {
        val account = desk.accounts.firstOrNull { it.id == out.accountId } ?: return null
        val recipients = emailsIn(out.to) + emailsIn(out.cc) + emailsIn(out.bcc)
        if (recipients.isEmpty()) {
            say("Add at least one recipient.")
            saveDraft(out, quiet = true)
            return null
        }

        if (account.protocol != "local") {
            // With no separate outgoing password, the incoming one is used.
            val secret = account.outgoingPassword.ifBlank { account.password }
            // The "none" and "cert" methods need no password, only a host; nor does a signed-in "oauth2".
            val needsSecret = account.outgoingAuth != "none" && account.outgoingAuth != "cert" &&
                !(account.outgoingAuth == "oauth2" && account.oauthRefresh.isNotBlank())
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

    /**
     * Pull fresh events from the calendars. A null id syncs every calendar; an id syncs just
     * that one. [quiet] suppresses the message shown when the sync is done.
     */
    fun syncCalendars(sourceId: String? = null, quiet: Boolean = false) {
        if (desk.calendarSources.isEmpty()) return
        viewModelScope.launch {
            calendarBusy = true
            // The finally clears the busy flag even when a sync throws.
            try {
                // A null result from syncOne gives an empty map, which shows "Calendars synced".
                // If the source is gone by then, the message is labelled "Calendar".
                val messages = if (sourceId == null) CalendarSync.syncAll(context, repo)
                               else CalendarSync.syncOne(context, repo, sourceId)?.let { mapOf((desk.calendarSources.firstOrNull { c -> c.id == sourceId }?.name
                                   ?: "Calendar") to it) } ?: emptyMap()
                EventReminders.schedule(context, desk)   // reschedule reminders for the synced events
                // When several calendars report, only the first message is shown.
                if (!quiet) say(if (messages.isEmpty()) "Calendars synced"
                                else messages.entries.first().let { "${it.key}: ${it.value}" })
            } finally { calendarBusy = false }
        }
    }

    /**
     * The calendar was just opened — sync quietly, at most once every two minutes.
     */
    fun calendarOpened() {
        // The first call always syncs because lastCalendarSync starts at 0. The stamp is set
        // before the sync runs, so a failed quiet sync still holds off retries for 120_000 ms (two
        // minutes).
        if (System.currentTimeMillis() - lastCalendarSync < 120_000L) return
        lastCalendarSync = System.currentTimeMillis()
        syncCalendars(quiet = true)
    }

    /**
     * Add or change one calendar event. An event on the phone's calendar is written there and
     * that calendar is synced again. An event on any other calendar is stored here marked
     * pending and its calendar is synced.
     */
    fun saveEvent(ev: CalEvent, isNew: Boolean) {
        val source = desk.calendarSources.firstOrNull { it.id == ev.sourceId }
        if (source == null) {
            // The event belongs to no known calendar — keep it locally.
            repo.update { d ->
                val events = d.events
                // Replaces the event with the same id in place, keeping list order; otherwise
                // appends it.
                d.copy(events = if (events.any { it.id == ev.id }) events.map { if (it.id == ev.id) ev else it }
                                else events + ev)
            }
            EventReminders.schedule(context, desk)
            return
        }
        when (source.kind) {
            "phone" -> viewModelScope.launch {
                try {
                    // The phone-calendar write runs on the IO dispatcher, off the main thread.
                    saveEventWork(isNew, ev)
                    // Sync that calendar again so the saved event shows.
                    CalendarSync.syncOne(context, repo, source.id)
                    EventReminders.schedule(context, desk)
                } catch (e: Exception) {
                    say("Couldn't save to the phone's calendar: ${CalendarSync.calendarProblem(e)}")
                }
            }
            else -> {
                // Keep the event visible right away, marked pending.
                val pending = if (isNew || ev.pending == "create") "create"
                              else "update"
                val staged = ev.copy(pending = pending)
                repo.update { d ->
                    val events = d.events
                    d.copy(events = if (events.any { it.id == ev.id }) events.map { if (it.id == ev.id) staged else it }
                                    else events + staged)
                }
                syncCalendars(source.id, quiet = true)
            }
        }
    }

    /**
     * Remove one calendar event. A phone-calendar event is deleted from the phone's calendar
     * and that calendar is synced again; any other event is marked pending delete and its
     * calendar is synced, unless it was still pending create.
     */
    fun deleteEvent(ev: CalEvent) {
        val source = desk.calendarSources.firstOrNull { it.id == ev.sourceId }
        if (source == null) {
            repo.update { d -> d.copy(events = d.events.filterNot { it.id == ev.id }) }
            EventReminders.schedule(context, desk)
            return
        }
        when (source.kind) {
            "phone" -> viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) { deleteCalendarEvent(this@DeskViewModel, ev) }
                    CalendarSync.syncOne(context, repo, source.id)
                } catch (e: Exception) {
                    say("Couldn't delete from the phone's calendar: ${CalendarSync.calendarProblem(e)}")
                }
            }
            else -> {
                // Still pending create — just drop it here.
                if (ev.pending == "create") {
                    repo.update { d -> d.copy(events = d.events.filterNot { it.id == ev.id }) }
                } else {
                    repo.update { d ->
                        d.copy(events = d.events.map { if (it.id == ev.id) it.copy(pending = "delete") else it })
                    }
                    syncCalendars(source.id, quiet = true)
                }
            }
        }
    }

    /** Add a calendar source, replacing any source with the same id, then read it. */
    internal fun addSource(source: CalendarSource) {
        // Drop any source with the same id before appending, so ids stay unique; a replaced source
        // moves to the end of the list.
        repo.update { d -> d.copy(calendarSources = d.calendarSources.filterNot { it.id == source.id } + source) }
        CalendarScheduler.apply(context, desk)
        syncCalendars(source.id, true)
        say("${source.name} added")
    }

    /** Read the phone's calendars and add them as a calendar source. */
    fun addPhoneCalendars() {
        // Only one phone source is allowed; checked before any work starts.
        if (desk.calendarSources.any { it.kind == "phone" }) {
            say("Phone calendars are already connected."); return
        }
        viewModelScope.launch {
            val found = withContext(Dispatchers.IO) { foundPhoneCalendars(this@DeskViewModel) }
            // An empty result adds no source and raises the flag instead; nothing here clears it.
            if (found.isEmpty()) { noPhoneCalendars = true; return@launch }
            addSource(CalendarSource(newId(), "phone", "Phone calendars", calendars = found))
        }
    }

    /** Connect a CalDAV account. */
    fun addCalDav(name: String, server: String, username: String, password: String, accountId: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            addCalDavCoroutine(username, password, name, server, accountId, this@DeskViewModel, onDone)
        }
    }

    /** Subscribe to a calendar link. */
    fun addCalendarLink(url: String, name: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            addCalendarLinkCoroutine(url, name, this@DeskViewModel, onDone)
        }
    }

    /** Start a Microsoft sign-in with the calendar scope; the tag marks it as a calendar source. */
    fun startMicrosoftCalendar(hint: String): String? =
        MicrosoftAuth.start(
            context, tag = "calendar:${newId()}", loginHint = hint,
            scopes = "https://graph.microsoft.com/Calendars.ReadWrite offline_access openid email profile"
        )

    /** Finish a Microsoft calendar sign-in, or report its error. */
    fun finishMicrosoftCalendar(signIn: MicrosoftSignIn, accountId: String) {
        if (signIn.error.isNotBlank()) { say(signIn.error); return }
        // start tags the sign-in as "calendar:<id>", so stripping the prefix gives back the id the
        // new source will use.
        val sourceId = signIn.tag.removePrefix("calendar:")
        viewModelScope.launch {
            com.dordatro.quantumconnect.finishMicrosoftCalendar(this@DeskViewModel, sourceId, signIn, accountId)
        }
    }

    /** Start a Google Calendar sign-in. */
    @Throws(NoSuchAlgorithmException::class)
    fun startGoogleCalendar(hint: String): String? = GoogleAuth.start(context, hint)

    /** Finish a Google Calendar sign-in and add the source. */
    fun finishGoogleCalendar(signIn: GoogleSignIn) {
        if (signIn.error.isNotBlank()) { say(signIn.error); return }
        viewModelScope.launch {
            // Matched to an existing account by email, ignoring case; with no match accountId stays
            // empty.
            val existing = desk.accounts.firstOrNull { it.email.equals(signIn.email, true) }
            val draft = CalendarSource(
                id = newId(), kind = "google", name = "Google" + if (signIn.email.isNotBlank()) " (${signIn.email})" else "",
                username = signIn.email, secret = signIn.refreshToken, accountId = existing?.id ?: ""
            )
            // The source is stored only if its calendar list loads; on failure nothing is added
            // and only the problem is reported.
            withContext(Dispatchers.IO) { googleCalendarsResult(draft) }
                .onSuccess { calendars -> addSource(draft.copy(calendars = calendars)) }
                .onFailure { say("Google Calendar: ${CalendarSync.calendarProblem(it)}") }
        }
    }

    /** Remove a calendar source. Its events come off YOUR desk (your copy); untouched in the provider. */
    fun removeCalendarSource(sourceId: String) {
        // Read the name before the update, since the source is gone afterwards.
        val name = desk.calendarSources.firstOrNull { it.id == sourceId }?.name ?: "Calendar"
        repo.update { d ->
            val left = d.calendarSources.filterNot { it.id == sourceId }
            val kept = d.events.filterNot { e -> e.sourceId == sourceId }
            // A new-event target inside the removed source must not dangle; clear it.
            val newCal = if (d.newEventCalendar.startsWith("$sourceId|")) "" else d.newEventCalendar
            d.copy(events = kept, calendarSources = left, newEventCalendar = newCal)
        }
        // The key is rebuilt with the same "calendar:" prefix used when the sign-in was started.
        MicrosoftAuth.forget("calendar:$sourceId") // drop the stored Microsoft sign-in for this source
        GoogleAuth.forget(sourceId) // drop the stored Google sign-in for this source
        // Removed events must drop out of the reminders too.
        CalendarScheduler.apply(context, desk); EventReminders.schedule(context, desk)
        say("$name removed. Its events stay in that calendar.")
    }

    /** Show or hide one calendar inside a source. Showing it re-reads the source;
     *  hiding it reschedules the reminders. */
    fun showCalendar(sourceId: String, calendarId: String, shown: Boolean) {
        repo.update { d ->
            d.copy(calendarSources = d.calendarSources.map { source ->
                if (source.id != sourceId) source else source.copy(
                    calendars = source.calendars.map { c ->
                        if (c.id == calendarId) c.copy(shown = shown) else c
                    }
                )
            })
        }
        // Hiding needs no re-read, only a reminder reschedule without that calendar's events.
        if (shown) syncCalendars(sourceId, true) else EventReminders.schedule(context, desk)
    }

    /** Re-read a source's calendar list. */
    fun refreshCalendarList(sourceId: String) {
        val source = desk.calendarSources.firstOrNull { it.id == sourceId } ?: return
        viewModelScope.launch {
            com.dordatro.quantumconnect.refreshCalendarList(source, this@DeskViewModel, sourceId)
        }
    }

    fun addContact(address: Address) {
        if (address.email.isBlank()) return
        // Duplicate check ignores case and covers every email of each contact.
        if (desk.contacts.any { c -> c.emails.any { it.equals(address.email, true) } }) {
            say(address.name.ifBlank { address.email } + " is already in your address book."); return
        }
        val name = address.name.ifBlank { address.email.substringBefore('@') }
        repo.update { d -> d.copy(contacts = d.contacts + Contact(id = newId(), name = name, emails = listOf(address.email))) }
        say("$name added to People")
    }

    /** Add a picked phone contact to People. */
    fun addPhoneContact(match: PhoneMatch) {
        viewModelScope.launch {
            addPhoneContactCoroutine(match, this@DeskViewModel)
        }
    }

    fun blockSender(email: String) {
        val clean = email.trim()
        if (clean.isBlank()) return
        act("Blocked $clean") { d -> blockSenderFilter(clean, d) }
    }

    /**
     * Adds a rule that sends mail from [clean] to junk, and moves what that sender already sent
     * (outside the trash) to junk.
     */
    private fun blockSenderFilter(clean: String, desk: Desk): Desk {
        val rule = Rule(
            newId(), "Block $clean", true, "any", "all",
            listOf(RuleCondition("from", "is", clean)),
            listOf(RuleAction("junk")), true,
        )
        // Addresses match regardless of case, so mail from "Ann@x" counts as mail from "ann@x".
        // Letters already in the trash stay there.
        val theirs = desk.letters.filter { letter ->
            letter.from.email.equals(clean, ignoreCase = true) &&
                roleOf(desk, letter.folderId) != "trash"
        }.map { it.id }.toSet()
        // The new rule goes ahead of every existing rule.
        return moveToRole(desk.copy(rules = listOf(rule) + desk.rules), theirs, "junk")
    }

    /** Clears the stored error of [account] once a test has reached its incoming server. */
    private fun clearAccountError(account: Account, desk: Desk): Desk =
        desk.copy(
            accounts = desk.accounts.map { a ->
                if (a.id == account.id) {
                    a.copy(
                        lastError = "",
                    )
                } else {
                    a
                }
            },
        )

    /**
     * Tests the connection of [account] and hands the outcome to [onResult].
     *
     * A failure is written to the connection log and reported with an explanation.
     */
    fun test(account: Account, onResult: (TestOutcome) -> Unit) {
        viewModelScope.launch {
            busy = true
            val outcome = try {
                val result = withContext(Dispatchers.IO) { testResult(account) }
                if (result.incomingVariant != null) {
                    // The incoming server answered, so the account no longer waits for a network.
                    waitingForNetwork.remove(account.id)
                    repo.update { clearAccountError(account, it) }
                }
                result
            } catch (err: Exception) {
                ConnectionLog.failure(context, account, "Test", err)
                // A failed test reports no incoming or outgoing variant, only the explanation.
                TestOutcome(MailBridge.explain(err), null, null)
            }
            // Every exception is turned into an outcome, so the busy flag is cleared on failure as
            // well as success.
            busy = false
            onResult(outcome)
        }
    }

    /** Replace the desk with one read from JSON text. */
    fun replaceFromJson(text: String) {
        try {
            repo.replace(deskFromJson(text, KeystoreSecrets))
            say("Desk restored")
        } catch (e: Exception) {
            // Any exception, whether from parsing or replacing, gives this message and leaves the
            // desk unchanged.
            say("That file is not a Quantum Connect backup.")
        }
    }

    /** The connection log kept for an account. */
    fun connectionLog(accountId: String): String = ConnectionLog.read(context, accountId)

    fun clearConnectionLog(accountId: String) = ConnectionLog.clear(context, accountId)

    /** Writes the current desk to [uri] as a backup. */
    fun saveBackup(uri: Uri) {
        // The desk is read before the coroutine starts, so the backup holds the desk as it was at
        // this call, even if it changes while the file is written.
        val snapshot = desk
        viewModelScope.launch {
            val ok = com.dordatro.quantumconnect.saveBackup(this@DeskViewModel, uri, snapshot)
            say(if (ok) "Backup saved" else "The backup couldn't be saved.")
        }
    }

    /** Replace the whole desk from the backup at [uri]. */
    fun restoreBackup(uri: Uri) {
        viewModelScope.launch {
            when (val restored = com.dordatro.quantumconnect.restoreBackup(this@DeskViewModel, uri)) {
                // A null result means the file could not be read as a desk, so the current desk is
                // kept.
                null -> say("That file is not a Quantum Connect backup.")
                else -> {
                    repo.replace(restored)
                    say("Desk restored")
                }
            }
        }
    }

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
        account: Account, mailbox: String, known: Set<String>,
    ): PullResult = withContext(Dispatchers.IO) {
        MailBridge.pull(context, account, mailbox, known = known)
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
}

/**
 * 2 * 60 * 1000 = 120,000 ms, two minutes.
 */
const val ON_SCREEN_CHECK_MS = 2 * 60 * 1000L

/**
 * Which server mailbox a folder draws from, for fetching. Returns null for a folder
 * the server has no mailbox for - the scheduled folder never leaves the phone.
 */
fun mailboxFor(current: Desk, account: Account, folderKey: String): String? = when (folderKey) {
    "scheduled" -> null
    "inbox", "starred" -> folderByRole(current, account.id, "inbox")?.remotePath?.takeIf { it.isNotBlank() } ?: "INBOX"
    else -> if (folderKey.startsWith("custom:")) {
        // The folder id is the key without "custom:". A folder with no server path gives null.
        val folder = current.folders.find { it.id == folderKey.removePrefix("custom:") && it.accountId == account.id }
        folder?.remotePath?.takeIf { it.isNotBlank() }
    } else {
        // Without a role folder that has a path, the key is capitalised, so "sent" becomes "Sent".
        folderByRole(current, account.id, folderKey)?.remotePath?.takeIf { it.isNotBlank() }
            ?: folderKey.replaceFirstChar { it.uppercase() }
    }
}

/**
 * Identifiers a sync must not ingest again: local letters by Message-ID, plus
 * the account's tombstones.
 */
fun knownIds(desk: Desk, accountId: String): Set<String> =
    desk.letters.filter { it.accountId == accountId && it.messageId.isNotBlank() }
        .map { it.messageId }.toSet() +
        desk.tombstones.filter { it.startsWith("$accountId|") }
            .map { it.substringAfter('|') }

/** Whether an account can reach a server: enabled, not local, and with a password, a certificate, or
 *  for "oauth2" a refresh token (signed in). */
fun canConnect(account: Account): Boolean =
    account.enabled && account.protocol != "local" &&
        (account.password.isNotBlank() || account.incomingAuth == "cert" ||
            (account.incomingAuth == "oauth2" && account.oauthRefresh.isNotBlank()))

/** The addresses in a header field, reduced to bare addresses for recipient checks. */
fun emailsIn(field: String): List<String> =
    field.split(',', ';')
        .map { it.trim() }
        .map { it.substringAfter('<').substringBefore('>').trim() }
        .filter { it.contains('@') }

/** Splits a header field into name and address pairs; a part without angle brackets is a bare address. */
fun splitAddresses(field: String): List<Address> =
    field.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.map { part ->
        if (part.contains('<')) Address(part.substringBefore('<').trim().trim('"'),
            part.substringAfter('<').substringBefore('>').trim())
        else Address("", part)
    }

/**
 * Entries with a blank address are left out. The others come out as "Name <addr>", or the bare
 * address when the name is blank.
 */
fun joinAddresses(list: List<Address>): String =
    list.filter { it.email.isNotBlank() }
        .joinToString(", ") { if (it.name.isNotBlank()) "${it.name} <${it.email}>" else it.email }

private fun hasServerWork(desk: Desk): Boolean =
    desk.serverDeletes.isNotEmpty() ||
        desk.accounts.any { serverTasks(desk, it).isNotEmpty() }

/**
 * The server changes sync has waiting for an IMAP account: moves, read and flag
 * changes, answered and forwarded marks, and pending deletes.
 */
fun serverTasks(desk: Desk, account: Account): List<ServerTask> {
    if (account.protocol != "imap") return emptyList()
    val foldersById = desk.folders.associateBy { it.id }
    val tasks = mutableListOf<ServerTask>()
    desk.letters.forEach { letter ->
        if (letter.accountId != account.id || !letter.syncable(account)) return@forEach
        // A letter whose local folder has no server path never produces a move.
        val wantFolder = foldersById[letter.folderId]?.remotePath.orEmpty()
        val seen = !letter.unread
        val move = wantFolder.isNotBlank() && wantFolder != letter.serverFolder
        // Read and flag changes go both ways, while answered and forwarded are only ever raised.
        val read = seen != letter.serverSeen
        val flag = letter.starred != letter.serverFlagged
        val reply = letter.answered && !letter.serverAnswered
        val fwd = letter.forwarded && !letter.serverForwarded
        if (move || read || flag || reply || fwd) tasks += ServerTask(
            letter.id, letter.messageId, letter.serverFolder,
            seen = if (read) seen else null,
            flagged = if (flag) letter.starred else null,
            moveTo = if (move) wantFolder else null,
            answered = reply, forwarded = fwd
        )
    }
    // Deletes carry no letter id, so applyDone keeps them out of its per-letter map.
    desk.serverDeletes.filter { it.accountId == account.id }.forEach {
        tasks += ServerTask(null, it.messageId, it.folder, delete = true)
    }
    return tasks
}

/**
 * Apply what the pass did server-side. A move records where the message now lives,
 * which is what the next pass compares against. A delete clears the pending
 * server delete.
 */
fun applyDone(desk: Desk, accountId: String, done: List<ServerTask>): Desk {
    if (done.isEmpty()) return desk
    // If one letter appears in several tasks, the last one wins.
    val byLetter = done.filter { it.letterId != null }.associateBy { it.letterId }
    val deleted = done.filter { it.delete }.map { it.messageId }.toSet()
    val letters = desk.letters.map { letter ->
        val t = byLetter[letter.id] ?: return@map letter
        letter.copy(
            serverFolder = t.moveTo ?: letter.serverFolder,
            serverSeen = t.seen ?: letter.serverSeen,
            serverFlagged = t.flagged ?: letter.serverFlagged,
            serverAnswered = letter.serverAnswered || t.answered,
            serverForwarded = letter.serverForwarded || t.forwarded
        )
    }
    // Only this account's deletes are cleared, matched by Message-ID.
    val serverDeletes = desk.serverDeletes.filterNot {
        it.accountId == accountId && it.messageId in deleted
    }
    return desk.copy(letters = letters, serverDeletes = serverDeletes)
}

/**
 * Fold one pull into the local state. Letters already present are never re-shown
 * or overwritten, but the read and flag state the server reports is remembered as
 * the server's own state.
 */
fun ingest(desk: Desk, accountId: String, pulled: PullResult): Desk {
    // Give the account a local folder for every mailbox the server has.
    var foldersNow = desk.folders
    pulled.folders.forEach { m ->
        if (foldersNow.none { it.accountId == accountId && it.remotePath == m.path }) {
            // A local folder with the same role and no server path yet takes this mailbox.
            val sameRole = foldersNow.find {
                // Custom mailboxes never link by role, only by name below.
                it.accountId == accountId && it.role == m.role && it.remotePath.isBlank() && m.role != "custom"
            }
            // Otherwise a custom folder with the same name and no server path.
            val sameName = foldersNow.find {
                it.accountId == accountId && it.role == "custom" && it.remotePath.isBlank() &&
                    it.name.equals(m.name, ignoreCase = true)
            }
            val link = sameRole ?: sameName
            if (link != null) {
                // Linking keeps the local folder's id, so letters already filed there stay put.
                foldersNow = foldersNow.map { if (it.id == link.id) it.copy(remotePath = m.path) else it }
            } else {
                foldersNow = foldersNow + MailFolder(newId(), accountId, m.name, m.role, m.path)
            }
        }
    }
    // Drop custom folders whose server mailbox is gone, as long as no letter is still in them.
    if (pulled.folders.isNotEmpty()) {
        // An empty folder list removes nothing, so a pull that listed no mailboxes cannot drop
        // local folders.
        val remote = pulled.folders.map { it.path }.toSet()
        // Any letter on the desk keeps its folder alive, so a folder still holding letters is
        // never dropped.
        val usedFolders = desk.letters.map { it.folderId }.toSet()
        foldersNow = foldersNow.filterNot { fo ->
            fo.accountId == accountId && fo.role == "custom" && !fo.remotePath.isBlank() &&
                fo.remotePath !in remote && fo.id !in usedFolders
        }
    }
    val existingId = desk.letters.filter { it.accountId == accountId }.map { it.messageId }.filter { it.isNotBlank() }.toSet()
    // Letters without a Message-ID are recognised by their remote UID.
    val existingUid = desk.letters.filter { it.accountId == accountId }.map { it.remoteUid }.filter { it.isNotBlank() }.toSet()
    // Tombstones are stored as "accountId|messageId".
    val deleted = desk.tombstones.toSet()
    // Rules are resolved against the folder list that includes the folders made for this pull.
    val withFolders = desk.copy(folders = foldersNow)
    val fresh = pulled.letters.filter {
        if (it.messageId.isNotBlank()) it.messageId !in existingId
            && "$accountId|${it.messageId}" !in deleted
        else it.remoteUid !in existingUid
    }.map { pl ->
        val folderId = (foldersNow.find { it.accountId == accountId && it.remotePath == pl.mailbox }
            ?: folderByRole(withFolders, accountId, "inbox"))?.id.orEmpty()
        // The server fields start equal to the local ones, so a fresh letter gives serverTasks
        // nothing to do. A letter already read never asks for a receipt.
        val letter = Letter(
            id = newId(), accountId = accountId, folderId = folderId,
            from = pl.from, to = pl.to, cc = pl.cc, subject = pl.subject, text = pl.text, date = pl.date,
            unread = pl.unread, starred = pl.starred, attachments = pl.attachments, remoteUid = pl.remoteUid,
            format = pl.format, html = pl.html, messageId = pl.messageId, serverFolder = pl.mailbox,
            serverSeen = !pl.unread, serverFlagged = pl.starred,
            receiptTo = pl.receiptTo, receiptDone = !pl.unread,
            answered = pl.answered, forwarded = pl.forwarded,
            serverAnswered = pl.answered, serverForwarded = pl.forwarded
        )
        // Rules run after the server state is recorded. A rule that moves or marks the letter
        // therefore shows up as a server task on the next pass.
        applyRules(letter, desk.rules, withFolders)
    }
    val accountsNow = desk.accounts.map {
        if (it.id == accountId) it.copy(lastSync = Instant.now().toString(), lastError = "") else it
    }
    // The server's read and flag state is recorded as the server's; where local and
    // server agreed before, the local state follows it too.
    val lettersNow = if (pulled.flags.isEmpty()) desk.letters else desk.letters.map { lt ->
        val f = pulled.flags[lt.messageId].takeIf { lt.accountId == accountId } ?: return@map lt
        val readNow = f.first
        val flagNow = f.second
        // Local state follows the server only where local matched the server's last known state. A
        // local change not yet pushed keeps its value, and serverTasks still reports it.
        val tookRead = lt.unread == !lt.serverSeen && lt.starred == lt.serverFlagged
        if (tookRead) lt.copy(serverSeen = readNow, serverFlagged = flagNow,
            unread = !readNow, starred = flagNow)
        else lt.copy(serverSeen = readNow, serverFlagged = flagNow)
    }.map { lt ->
        val m = pulled.marks[lt.messageId].takeIf { lt.accountId == accountId } ?: return@map lt
        // Answered and forwarded marks are only ever added, never cleared.
        lt.copy(answered = lt.answered || m.first, forwarded = lt.forwarded || m.second,
            serverAnswered = lt.serverAnswered || m.first, serverForwarded = lt.serverForwarded || m.second)
    }
    // Letters from this pull go first. They are kept out of the flag and mark passes because they
    // already carry the pulled state.
    return desk.copy(accounts = accountsNow, folders = foldersNow, letters = fresh + lettersNow)
}

/**
 * Whether reading a letter should answer with a read receipt. Only to an address
 * the letter asked for, matching the sender or the sender's domain, never to the
 * account itself, and never for junk, trash, sent or drafts.
 */
fun receiptAllowed(desk: Desk, account: Account, letter: Letter): Boolean {
    if (!account.sendReadReceipts || !canConnect(account) || account.outgoingHost.isBlank()) return false
    if (roleOf(desk, letter.folderId) in setOf("junk", "trash", "sent", "drafts")) return false
    // Locale.ROOT keeps the lowercasing independent of the device language.
    val target = letter.receiptTo.trim().lowercase(Locale.ROOT)
    val sender = letter.from.email.trim().lowercase(Locale.ROOT)
    if (target.isBlank() || !target.contains('@') || sender.isBlank()) return false
    if (target == account.email.trim().lowercase(Locale.ROOT)) return false
    return target == sender || target.substringAfter('@') == sender.substringAfter('@')
}

/**
 * Mark a source letter answered or forwarded. `kind` is "reply" or "forward".
 */
fun markSource(desk: Desk, sourceId: String, kind: String, at: String): Desk =
    desk.copy(letters = desk.letters.map {
        // An unknown id or kind leaves the letter as it is.
        if (it.id != sourceId) it
        else when (kind) {
            "reply" -> it.copy(answered = true, answeredAt = at)
            "forward" -> it.copy(forwarded = true, forwardedAt = at)
            else -> it
        }
    })

/** Apply a drag order without dropping accounts the saved order has not seen yet. */
fun reorderAccounts(accounts: List<Account>, order: List<String>): List<Account> {
    // Saved ids that no longer match an account are dropped. Accounts missing from the order
    // follow in their current order, so [a,b,c] with order [c,x,a] gives [c,a,b].
    return order.mapNotNull { id -> accounts.find { it.id == id } } +
        accounts.filter { it.id !in order }
}

/** Where a dragged item is now, and how far it has been carried beyond that.
 *  Moving past a neighbour's middle swaps the two, and the excess offset is
 *  carried over to the next step. */
fun dragStep(
    order: List<String>, id: String, offset: Float, height: (String) -> Int
): Pair<List<String>, Float> {
    var order = order
    var offset = offset
    while (true) {
        val index = order.indexOf(id)
        // An id not in the list leaves order and offset unchanged.
        if (index < 0) break
        val neighbour = when {
            offset > 0f && index < order.lastIndex -> index + 1
            offset < 0f && index > 0 -> index - 1
            else -> break
        }
        val hit = height(order[neighbour])
        // The item swaps only once it passes the neighbour's middle. A zero height stops the loop,
        // since subtracting zero would never shrink the offset. With height 100, an offset of 50
        // stays and 51 swaps.
        if (hit <= 0 || abs(offset) <= hit / 2f) break
        order = order.toMutableList().also {
            it[index] = it[neighbour]; it[neighbour] = id
        }
        // Each swap gives back the neighbour's height. With heights of 100, an offset of 260 swaps
        // three times and ends at -40. That is below the 50 threshold, so it rests there.
        offset += if (neighbour > index) -hit else hit
    }
    return order to offset
}
