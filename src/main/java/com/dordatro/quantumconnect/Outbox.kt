package com.dordatro.quantumconnect

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

// --- Attachments on the wire ---------------------------------------------

const val SEND_LATER_ASK = "ask"
const val SEND_LATER_ICON = "icon"
const val SEND_LATER_OFF = "off"

/**
 * The local copy of one attachment: its own path when it has one, otherwise a
 * file in the app's cache named after the letter, the server part and the
 * attachment's name.
 */
fun attachmentCacheFile(context: Context, letter: Letter, attachment: AttachmentMeta): File =
    if (attachment.localPath.isNotBlank()) File(attachment.localPath)
    else File(
        context.cacheDir,
        "attachments/${letter.id}/${attachment.part.replace('/', '_')}-${safeFileName(attachment.name)}"
    )

/**
 * Path separators, reserved characters and control characters become "_", and the name is capped
 * at 120 characters. For example "a/b:c.txt" becomes "a_b_c.txt", and a blank name becomes
 * "attachment".
 */
private fun safeFileName(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(120).ifBlank { "attachment" }

/**
 * Names mapped to files, fetching remote attachments that are not cached yet.
 * An attachment whose letter or account is gone is an error naming the file.
 */
private fun resolveAttachments(
    context: Context,
    desk: Desk,
    list: List<AttachmentMeta>
): List<Pair<String, File>> = list.map { a ->
    if (a.localPath.isBlank()) {
        val letter = desk.letters.firstOrNull { it.id == a.fromLetter }
            ?: error("The letter ${a.name} came from is gone.")
        val account = desk.accounts.firstOrNull { it.id == letter.accountId }
            ?: error("The account for ${a.name} is gone.")
        val dest = attachmentCacheFile(context, letter, a)
        // A missing or zero-length file counts as not cached, so an empty file left by an earlier
        // fetch is fetched again.
        if (!dest.exists() || dest.length() <= 0) MailBridge.fetchAttachment(context, account, letter, a, dest)
        a.name to dest
    } else a.name to File(a.localPath)
}

/** Send one outgoing record, then file it in Sent and drop the draft it replaces. */
suspend fun deliverOutgoing(context: Context, repo: DeskRepo, out: Outgoing): Account {
    val d = repo.desk
    val account = d.accounts.firstOrNull { it.id == out.accountId }
        ?: error("The account this letter was written from is gone.")
    // Local accounts send nothing over the network. Only the store update below applies to them.
    if (account.protocol != "local") {
        ConnectionLog.begin(context, account, "Send")
        // With no Sent folder the path is empty.
        val sentPath = folderByRole(d, account.id, "sent")?.remotePath ?: ""
        // No copy is saved to the Sent folder for Gmail accounts.
        val copyTo = if (account.providerId == "gmail") "" else sentPath
        // A reply carries the message-id of the letter it answers.
        val threadOf = if (out.sourceKind == "reply") d.letters.find { it.id == out.sourceId }?.messageId ?: "" else ""
        // Plain-text letters go out without an HTML part.
        withContext(Dispatchers.IO) {
            // Resolving attachments may fetch them and touches the disk, so it runs on the IO
            // dispatcher with the send.
            val files = resolveAttachments(context, d, out.attachments)
            MailBridge.send(
                context,
                account,
                emailsIn(out.to),
                emailsIn(out.cc),
                emailsIn(out.bcc),
                out.subject,
                out.text,
                if (out.format == "text") null else out.html,
                copyTo,
                files,
                threadOf
            )
        }
    }
    // Record the sent copy and drop the replaced draft in one store update.
    val now = Instant.now().toString()
    // The draft is dropped and the source marked even when the account has no Sent folder. In that
    // case no Sent copy is recorded.
    repo.update { cur ->
        val withoutDraft = if (out.replacesId != null) cur.copy(letters = cur.letters.filterNot { it.id == out.replacesId }) else cur
        val afterSend = folderByRole(withoutDraft, account.id, "sent")?.let { sent ->
            val letter = Letter(
                newId(),
                account.id,
                sent.id,
                Address(account.fromName, account.email),
                splitAddresses(out.to),
                splitAddresses(out.cc),
                out.subject.ifBlank { "(no subject)" },
                out.text,
                now,
                false,
                false,
                false,
                // Only attachments with a local copy are kept on the Sent copy.
                out.attachments.filter { it.localPath.isNotBlank() },
                format = out.format,
                html = if (out.format == "text") "" else out.html,
                bcc = splitAddresses(out.bcc)
            )
            // The new Sent copy goes at the front of the letter list.
            withoutDraft.copy(letters = listOf(letter) + withoutDraft.letters)
        } ?: withoutDraft
        if (out.sourceId != null) markSource(afterSend, out.sourceId, out.sourceKind, now) else afterSend
    }
    return account
}

// --- Send later ------------------------------------------------------------
//
// A scheduled letter is a `Letter` in a per-account "Scheduled" folder, with the
// moment it is to be sent in `sendAt` and the item it came from in
// `sendSourceId`/`sendSourceKind`.

/** The folder id a scheduled letter lives in. */
fun scheduledFolderId(accountId: String): String = "$accountId:scheduled"

/** The account's Scheduled folder, created in the model if it is new. */
fun withScheduledFolder(desk: Desk, accountId: String): Desk =
    if (folderByRole(desk, accountId, "scheduled") != null) desk
    else desk.copy(
        folders = desk.folders +
            MailFolder(scheduledFolderId(accountId), accountId, "Scheduled", "scheduled")
    )

/** Build the scheduled letter for an outgoing record at [at]. */
fun scheduledLetter(desk: Desk, out: Outgoing, at: Instant, id: String): Letter {
    // This throws NoSuchElementException if the account is gone, unlike deliverOutgoing, which
    // fails with a message.
    val account = desk.accounts.first { it.id == out.accountId }
    return Letter(
        id,
        account.id,
        scheduledFolderId(account.id),
        Address(account.fromName, account.email),
        splitAddresses(out.to),
        splitAddresses(out.cc),
        out.subject.ifBlank { "(no subject)" },
        out.text,
        at.toString(),
        false,
        false,
        false,
        out.attachments,
        format = out.format,
        html = if (out.format == "text") "" else out.html,
        bcc = splitAddresses(out.bcc),
        sendSourceId = out.sourceId ?: "", sendSourceKind = out.sourceKind,
        sendAt = at.toString()
    )
}

/** The send parameters a scheduled row carries — the read side of [scheduledLetter]. */
fun outgoingFrom(letter: Letter): Outgoing {
    // replacesId is set to the scheduled row's own id, so delivering it through deliverOutgoing
    // removes the row from Scheduled once the Sent copy is recorded.
    val full = Bodies.full(letter)
    return Outgoing(
        accountId = full.accountId,
        to = full.to.joinToString(", ") { a -> if (a.name.isNotBlank()) "${a.name} <${a.email}>" else a.email },
        cc = full.cc.joinToString(", ") { a -> if (a.name.isNotBlank()) "${a.name} <${a.email}>" else a.email },
        bcc = full.bcc.joinToString(", ") { a -> if (a.name.isNotBlank()) "${a.name} <${a.email}>" else a.email },
        subject = full.subject, format = full.format, text = full.text, html = full.html,
        replacesId = full.id, attachments = full.attachments,
        sourceId = full.sendSourceId.takeIf { it.isNotBlank() },
        sourceKind = full.sendSourceKind
    )
}

/**
 * Scheduled letters whose moment has come, oldest first. A letter with no send
 * date is not due; one whose date cannot be parsed is.
 */
fun dueLetters(desk: Desk, now: Instant = Instant.now()): List<Letter> {
    // Only rows in a folder whose role is "scheduled" count. A blank sendAt is never due. An
    // unparseable one is due at once, so a bad date cannot hold a letter forever.
    fun due(l: Letter) = if (l.sendAt.isBlank() || roleOf(desk, l.folderId) != "scheduled") false
    else parseInstant(l.sendAt)?.let { !it.isAfter(now) } ?: true
    // This sorts by the stored sendAt text, not by the parsed instant.
    return desk.letters.filter(::due).sortedBy { it.sendAt }
}

/** Lenient parse — null for a bad date rather than throwing. */
fun parseInstant(iso: String): Instant? =
    try { Instant.parse(iso) } catch (_: Exception) { null }

/**
 * The choices offered when somebody chooses to send later, in the zone of [now].
 */
fun sendLaterChoices(now: ZonedDateTime): List<Pair<String, ZonedDateTime>> {
    val zone = now.zone
    val today = now.toLocalDate()
    val tomorrow = today.plusDays(1)
    val monday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
    return buildList {
        val thisEvening = atHour(zone, today, 17)
        // "This evening" is offered only while 17:00 is more than ten minutes away. At 16:55 it is
        // left out, and after 17:00 as well.
        if (thisEvening.isAfter(now.plusMinutes(10))) add("This evening" to thisEvening)
        add("Tomorrow morning" to atHour(zone, tomorrow, 8))
        add("Tomorrow afternoon" to atHour(zone, tomorrow, 13))
        // next() always lands after today, so on a Sunday the Monday is tomorrow and is skipped to
        // avoid a duplicate. On a Monday it is a week ahead.
        if (monday != tomorrow) add("Monday morning" to atHour(zone, monday, 8))
    }
}

private fun atHour(zone: ZoneId, day: LocalDate, hour: Int): ZonedDateTime =
    ZonedDateTime.of(day, LocalTime.of(hour, 0), zone)

/** Label for a scheduled moment, with the year only when it is not this year. */
fun sendLaterLabel(at: ZonedDateTime, now: ZonedDateTime = ZonedDateTime.now(at.zone)): String {
    val pattern = if (at.year == now.year) "EEE, MMM d, {t}" else "EEE, MMM d, yyyy, {t}"
    return at.format(Clock.pattern(pattern))
}

/**
 * A compact label for a scheduled moment: the time alone today, the date and
 * time this year, and a numeric date with the year otherwise.
 */
fun sendLaterShort(at: ZonedDateTime, now: ZonedDateTime = ZonedDateTime.now(at.zone)): String =
    when {
        // The same-day test comes first, so today's moments show only the time.
        at.toLocalDate() == now.toLocalDate() -> at.format(Clock.time)
        at.year == now.year -> at.format(Clock.pattern("MMM d, {t}"))
        else -> at.format(Clock.pattern("M/d/yy {t}"))
    }
