package com.dordatro.quantumconnect

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeskViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext

    private val repo = DeskRepo(app, KeystoreSecrets)

    /** Ids of accounts still waiting for a connection test to reach their incoming server. */
    private val waitingForNetwork = mutableSetOf<String>()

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

    /** Blanks the stored field of [account] once a test has reached its incoming server. */
    private fun clearAccountField(account: Account, desk: Desk): Desk =
        desk.copy(
            accounts = desk.accounts.map { a ->
                if (a.id == account.id) {
                    a.copy(
                        password = "",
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
            setBusy(true)
            val outcome = try {
                val result = withContext(Dispatchers.IO) { testAccount(account) }
                if (result.incomingVariant != null) {
                    // The incoming server answered, so the account no longer waits for a network.
                    waitingForNetwork.remove(account.id)
                    repo.update { clearAccountField(account, it) }
                }
                result
            } catch (err: Exception) {
                ConnectionLog.failure(context, account, "Test", err)
                // A failed test reports no incoming or outgoing variant, only the explanation.
                TestOutcome(MailBridge.explain(err), null, null)
            }
            // Every exception is turned into an outcome, so the busy flag is cleared on failure as
            // well as success.
            setBusy(false)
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
            val ok = withContext(Dispatchers.IO) { writeBackup(uri, snapshot) }
            say(if (ok) "Backup saved" else "The backup couldn't be saved.")
        }
    }

    /** Replace the whole desk from the backup at [uri]. */
    fun restoreBackup(uri: Uri) {
        viewModelScope.launch {
            when (val restored = withContext(Dispatchers.IO) { readBackup(uri) }) {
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

}
