package com.dordatro.quantumconnect

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both the pull size for favored folders and the threshold below which a zero search result is
 * accepted.
 */
const val FAVORED_LETTERS = 10
const val MOVES_EVERY_MS = 600_000L          // 10 min — not on every pull
const val MOVES_BUDGET_MS = 60_000L

// account id -> instant of the last check for letters moved or deleted on the server
private val lastMovesCheck = ConcurrentHashMap<String, Long>()

// What we believe to have on the server, per folder. Outgoing letters (qc. ids) are left out.
fun expectedOnServer(desk: Desk, account: Account): Map<String, Set<String>> =
    if (account.protocol != "imap") emptyMap()
    else desk.letters
        .filter {
            it.accountId == account.id &&
                it.serverFolder.isNotBlank() &&
                it.messageId.isNotBlank() && !it.messageId.startsWith("<qc.")
        }
        .groupBy { it.serverFolder }
        .mapValues { (_, letters) -> letters.map { it.messageId }.toSet() }

// The server's answer to a location search is not always true. A zero is accepted only
// where the expected count is low or the folder holds fewer messages than we expect.
fun searchTrusted(expected: Int, found: Int, folderMessages: Int): Boolean =
    found != 0 || expected < FAVORED_LETTERS || folderMessages < expected

// Carries the locations found in the desk: a letter that changed folder follows where it
// went; one that does not appear in any folder goes to the trash, or, where there is none or
// it is already there, is erased from the desk — but with a mark, so it is not born again
// on the next synchronisation.
fun followServer(desk: Desk, accountId: String, where: Map<String, String?>): Desk {
    if (where.isEmpty()) return desk
    val trash = folderByRole(desk, accountId, "trash")
    val gone = mutableListOf<String>()
    val kept = desk.letters.mapNotNull { l ->
        if (l.accountId != accountId || l.serverFolder.isBlank() ||
            !where.containsKey(l.messageId)
        ) return@mapNotNull l
        // A null location means not found in any folder. Letters whose ids are absent from the map
        // were not looked up and stay untouched.
        val now = where[l.messageId] ?: return@mapNotNull if (trash != null && l.folderId != trash.id)
            l.copy(folderId = trash.id, serverFolder = "") // not found on the server: kept in the trash rather than erased
        else {
            // Tombstone key is "accountId|messageId".
            gone.add("$accountId|${l.messageId}")
            null
        }
        if (now == l.serverFolder) return@mapNotNull l
        val dest = desk.folders.firstOrNull { it.accountId == accountId && it.remotePath == now }
        // With no local folder for the new path, the letter stays where it is but records the new
        // server folder.
        l.copy(folderId = dest?.id ?: l.folderId, serverFolder = now)
    }
    // Only the newest 4000 tombstones are kept; older ones are dropped first.
    return desk.copy(letters = kept, tombstones = (desk.tombstones + gone).takeLast(4000))
}

// After a check: optionally refreshes the account's favored folders, then, at most once every
// MOVES_EVERY_MS, looks up where our letters are on the server and follows moves and deletions.
// Failures are logged and change nothing.
suspend fun afterCheck(context: Context, repo: DeskRepo, account: Account, withFavored: Boolean) {
    if (account.protocol != "imap") return
    if (withFavored) {
        for (f in repo.desk.folders.filter {
            it.accountId == account.id && it.favored && it.remotePath.isNotBlank()
        }) {
            try {
                val r = withContext(Dispatchers.IO) {
                    MailBridge.pull(context, account, f.remotePath, FAVORED_LETTERS,
                        known = knownIds(repo.desk, account.id))
                }
                // Letters are dropped from the result, so this pull brings no letters into the
                // desk; the rest of the result is still ingested.
                repo.update { ingest(it, account.id, r.copy(letters = emptyList())) }
            } catch (e: Exception) {
                ConnectionLog.failure(context, account, "Favored folder ${f.name}", e)
            }
        }
    }
    val now = System.currentTimeMillis()
    val last = lastMovesCheck[account.id] ?: 0L
    // The window is half-open from the last stamp, so the first check runs, since the stamp
    // defaults to 0; a clock set back before the stamp also lets it run.
    if (now in last until last + MOVES_EVERY_MS) return
    // Stamped before the attempt, so a failing check still waits the full interval before the next
    // try.
    lastMovesCheck[account.id] = now
    try {
        val expected = expectedOnServer(repo.desk, account)
        val deadline = System.currentTimeMillis() + MOVES_BUDGET_MS
        val where = withContext(Dispatchers.IO) {
            MailBridge.locate(context, account, expected, deadline)
        }
        if (where.isNotEmpty()) {
            val moved = where.values.count { it != null }
            val gone = where.size - moved
            ConnectionLog.line(context, account,
                "Changed elsewhere: $gone gone from the server, $moved moved to another folder")
            repo.update { followServer(it, account.id, where) }
        }
    } catch (e: Exception) {
        ConnectionLog.failure(context, account, "Checking for letters moved or deleted elsewhere", e)
    }
}
