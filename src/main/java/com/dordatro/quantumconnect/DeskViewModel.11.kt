package com.dordatro.quantumconnect

import java.time.Instant
import java.util.Locale
import kotlin.math.abs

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

/** Whether an account can reach a server: enabled, not local, and with a password or a certificate. */
fun canConnect(account: Account): Boolean =
    account.enabled && account.protocol != "local" &&
        (account.password.isNotBlank() || account.incomingAuth == "cert")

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
        if (letter.accountId != account.id || !syncable(letter, account)) return@forEach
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
        val lit = Letter(
            id = newId(), accountId = accountId, folderId = folderId,
            from = pl.from, to = pl.to, cc = pl.cc, subject = pl.subject, text = pl.text, date = pl.date,
            unread = pl.unread, starred = pl.starred, attachments = pl.attachments, remoteUid = pl.remoteUid,
            format = pl.format, html = pl.html, messageId = pl.messageId, serverFolder = pl.mailbox,
            serverSeen = !pl.unread, serverFlagged = pl.starred,
            receiptTo = pl.receiptTo, receiptHandled = !pl.unread,
            answered = pl.answered, forwarded = pl.forwarded,
            serverAnswered = pl.answered, serverForwarded = pl.forwarded
        )
        // Rules run after the server state is recorded. A rule that moves or marks the letter
        // therefore shows up as a server task on the next pass.
        applyRules(lit, desk.rules, withFolders)
    }
    val accountsNow = desk.accounts.map {
        if (it.id == accountId) it.copy(lastSyncAt = Instant.now().toString(), lastError = "") else it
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
    val placed = order.mapNotNull { id -> accounts.find { it.id == id } } +
        accounts.filter { it.id !in order }
    return placed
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
