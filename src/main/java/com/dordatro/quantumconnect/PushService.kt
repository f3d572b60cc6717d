package com.dordatro.quantumconnect

const val PUSH_ROUND_MS = 120_000L

/** Longest a push socket may read in silence before the watcher calls it dead. */
const val WATCH_READ_TIMEOUT_MS = 480_000L

/** The accounts the push tier drives. */
fun wantsPush(account: Account): Boolean =
    account.push && account.protocol == "imap" && canConnect(account)

/** Every folder that gets its own watch: inbox, junk, and the user's favored folders. */
fun watchedFolders(desk: Desk, account: Account): List<String> {
    // Falls back to INBOX, the name IMAP reserves for every inbox.
    val inbox = mailboxFor(desk, account, "inbox") ?: "INBOX"
    // Blank paths are dropped so no watch opens on an empty folder name.
    val junk = folderByRole(desk, account.id, "junk")?.remotePath?.takeIf { it.isNotBlank() }
    // Inbox comes first; distinct keeps one watch when a favored folder is also inbox or junk.
    return (listOf(inbox) +
            listOfNotNull(junk) +
            desk.folders
                .filter { it.accountId == account.id && it.favored && it.remotePath.isNotBlank() }
                .map { it.remotePath })
        .distinct()
}

/** 30s → 60s → 2m → 5m → 10m. */
fun pushBackoffMs(failures: Int): Long =
    listOf(30_000L, 60_000L, 120_000L, 300_000L, 600_000L)[(failures - 1).coerceIn(0, 4)]

/** Everything the push connection depends on, joined into one key. */
fun watchKey(desk: Desk, account: Account): String = listOf(
    account.incomingHost,
    account.incomingPort,
    account.incomingSecurity,
    account.username,
    account.password.hashCode(), // hashCode, not the secret itself
    account.incomingAuth,
    account.clientCertAlias,
    account.oauthRefresh.hashCode(),
    watchedFolders(desk, account).joinToString("\u0000"),
).joinToString("|")
