package com.dordatro.quantumconnect

import java.util.UUID

const val APP_VERSION = "1.0.38"

const val COMPANY = "Sample Apps LLC"
const val DEVELOPER = "Alex Example"
const val DEVELOPER_TITLE = "Quantum Developer"
const val DOMAIN = "sampleapps.example"
const val CONTACT_EMAIL = "dev@sampleapps.example"
const val WEBSITE = "https://sampleapps.example/quantumconnect"
const val TIP_JAR = "https://cash.app/\$SampleTips"

val SECURITY_OPTIONS = listOf("ssl" to "SSL/TLS", "starttls" to "STARTTLS", "none" to "None")
val AUTH_OPTIONS = listOf(
    "password" to "Normal password",
    "encrypted" to "Encrypted password",
    "cert" to "Client certificate",
    "oauth2" to "OAuth 2.0",
)
val SMTP_AUTH_OPTIONS = AUTH_OPTIONS + ("none" to "No authentication")

private val STANDARD_PORTS = setOf(25, 110, 143, 465, 587, 993, 995, 2525)

fun defaultPort(kind: String, security: String) = when (kind) {
    "imap" -> if (security == "ssl") 993 else 143
    "pop3" -> if (security == "ssl") 995 else 110
    else -> when (security) {
        "ssl" -> 465
        "starttls" -> 587
        else -> 25
    }
}

fun portAfterSecurityChange(kind: String, current: Int, security: String): Int =
    if (current in STANDARD_PORTS || current <= 0) {
        defaultPort(kind, security)
    } else {
        current
    }

fun newId(): String = UUID.randomUUID().toString()

fun systemFolders(accountId: String): List<MailFolder> = listOf(
    "inbox" to "Inbox", "sent" to "Sent", "drafts" to "Drafts",
    "junk" to "Junk", "trash" to "Trash", "archive" to "Archive",
).map { (role, name) -> MailFolder("$accountId:$role", accountId, name, role) }

fun folderByRole(desk: Desk, accountId: String, role: String) =
    desk.folders.find { it.accountId == accountId && it.role == role }

fun roleOf(desk: Desk, folderId: String) =
    desk.folders.find { it.id == folderId }?.role ?: "custom"

val TONES = listOf("brass", "river", "ember", "spruce", "wine", "slate", "copper", "pine", "white", "violet", "pink", "teal")

// Unknown tones, brass included, fall back to the brass colour.
fun toneColor(tone: String) = when (tone) {
    "river" -> 0xFF3D6F8C
    "ember" -> 0xFFC4653A
    "spruce" -> 0xFF3E7A62
    "wine" -> 0xFF8C3D4E
    "slate" -> 0xFF5C6B73
    "copper" -> 0xFFA86B45
    "pine" -> 0xFF2F6B4F
    "white" -> 0xFFF4F1EA
    "violet" -> 0xFF7E5BB8
    "pink" -> 0xFFD4689B
    "teal" -> 0xFF22908F
    else -> 0xFFC4A15A
}

// Whether a letter mirrors a message on an IMAP server, so deleting it
// locally has something to delete upstream.
fun Letter.syncable(account: Account?): Boolean =
    account?.protocol == "imap" && messageId.isNotBlank() && serverFolder.isNotBlank()

// Delete these locally and on their servers, refusing to re-import them.
fun deleteForever(desk: Desk, ids: Set<String>): Desk {
    val gone = desk.letters.filter { it.id in ids }
    val deletes = gone.mapNotNull { letter ->
        val account = desk.accounts.find { it.id == letter.accountId }
        // Only IMAP letters with a message id and server folder queue a server delete; the rest
        // are removed locally only.
        if (letter.syncable(account)) {
            ServerDelete(letter.accountId, letter.messageId, letter.serverFolder)
        } else {
            null
        }
    }
    // Tombstone keys are "accountId|messageId", so letters without a server message id leave no
    // tombstone.
    val stones = gone.filter { it.messageId.isNotBlank() }
        .map { "${it.accountId}|${it.messageId}" }
    return desk.copy(
        letters = desk.letters.filterNot { it.id in ids },
        serverDeletes = desk.serverDeletes + deletes,
        tombstones = (desk.tombstones + stones).takeLast(4000),
    )
}

// Move letters to a well-known role (trash, junk). Local only.
fun moveToRole(desk: Desk, ids: Set<String>, role: String): Desk =
    desk.copy(letters = desk.letters.map { letter ->
        if (letter.id in ids) {
            // If the account has no folder with this role, the letter stays where it is.
            folderByRole(desk, letter.accountId, role)?.let { letter.copy(folderId = it.id) } ?: letter
        } else {
            letter
        }
    })

// Ids of the accounts the user has switched off.
fun disabledAccountIds(desk: Desk): Set<String> =
    desk.accounts.filterNot { it.enabled }.map { it.id }.toSet()

// A calendar source whose account is off. Local sources
// (no account) are never paused this way.
fun sourcePaused(desk: Desk, source: CalendarSource): Boolean =
    source.accountId.isNotBlank() && desk.accounts.any { it.id == source.accountId && !it.enabled }

// The desk as the interface should see it: disabled accounts, and everything
// that only exists because of them, filtered out.
fun Desk.forDisplay(): Desk {
    val hidden = disabledAccountIds(this)
    // With nothing disabled the same desk is returned, not a copy.
    if (hidden.isEmpty()) return this
    val hiddenSources = calendarSources.filter { it.accountId in hidden }.map { it.id }.toSet()
    return copy(
        accounts = accounts.filterNot { it.id in hidden },
        folders = folders.filterNot { it.accountId in hidden },
        letters = letters.filterNot { it.accountId in hidden },
        calendarSources = calendarSources.filterNot { it.id in hiddenSources },
        events = if (hiddenSources.isEmpty()) events else events.filterNot { it.sourceId in hiddenSources },
    )
}
