package com.dordatro.quantumconnect

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class DeskViewModel(
    application: Application,
    private val repo: DeskRepo,
) : AndroidViewModel(application) {

    private val context: Context = application

    // Accounts whose last sync failed for a transient network reason
    private val waitingForNetwork = mutableSetOf<String>()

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
                        when (account.protocol) {
                            "pop3" -> MailBridge.fetchPop3(account, known)
                            else -> MailBridge.fetch(account, folder, known)
                        }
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
                        when (account.protocol) {
                            "pop3" -> MailBridge.fetchPop3Page(account, already, known)
                            else -> MailBridge.fetchPage(account, folder, already, known)
                        }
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
}
