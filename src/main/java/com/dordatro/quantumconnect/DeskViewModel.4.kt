package com.dordatro.quantumconnect

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DeskViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = DeskRepo(application)
    private val context = application.applicationContext
    private val flushLock = Mutex()
    /** Accounts whose server work waits until network coverage returns. */
    val waitingForNetwork = mutableSetOf<String>()

    /** Debounce: wait briefly so a run of rapid edits becomes one batched flush. */
    private var flushJob: Job? = null
    private var undoDesk: Desk? = null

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
                        withContext(Dispatchers.IO) { syncTasks(account, pending) }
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

}
