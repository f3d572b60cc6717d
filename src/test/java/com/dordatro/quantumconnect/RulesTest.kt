/*
 * Checks the pure functions behind the jobs: folder linking and server tasks on ingest, rule
 * matching and ordering, the read-receipt policy, scheduled sending and its labels, calendar
 * merging and iCalendar expansion, error wording, log redaction, mailto and provider helpers,
 * message text parsing and screen helpers. All tests share one IMAP account "a" with read receipts
 * on, and a desk holding its system folders plus a custom Work folder. `letter` builds an inbox
 * letter whose Message-ID is its id in angle brackets, so tombstones and flags can be keyed by it.
 */
package com.dordatro.quantumconnect

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import javax.mail.AuthenticationFailedException
import javax.mail.MessagingException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules and helpers the jobs rest on, with no Android host. */
class RulesTest {
    private val utc = ZoneOffset.UTC
    /**
     * Host "h" and ports 993 and 587 feed the CalDAV and port helper checks further down.
     */
    private val imap = Account("a", "A", "me@a.example", "Me", "brass", "imap", "custom", "me", "pw",
        "h", 993, "ssl", "h", 587, "starttls", sendReadReceipts = true)
    /**
     * Work has remote path "Work", so a local move into it turns into a server move to that path.
     */
    private val desk = Desk(listOf(imap), systemFolders("a") + MailFolder("a:work", "a", "Work", "custom", "Work"),
        emptyList(), emptyList(), emptyList(), emptyList())
    private fun letter(id: String, folder: String = "a:inbox", from: String = "ann@x.example", subject: String = "Hi") =
        Letter(id, "a", folder, Address("Ann", from), subject = subject, text = "text", date = "", messageId = "<$id>", serverFolder = "INBOX")

    @Test
    fun ingestLinksFoldersAndServerTasksFollowLocalChanges() {
        val pulled = PullResult(listOf(RemoteBox("INBOX", "INBOX", "inbox"), RemoteBox("Work", "Work", "custom")),
            listOf(PulledLetter("INBOX:1", "INBOX", Address("", "ann@x.example"), emptyList(), emptyList(), "Hi", "t", "", true, false,
                emptyList(), messageId = "<1>")))
        // Ingest links the local inbox to the server's INBOX box and takes in the one pulled
        // letter.
        var d = ingest(desk, "a", pulled)
        assertEquals("INBOX", d.folders.single { it.id == "a:inbox" }.remotePath)
        assertEquals(1, d.letters.size)
        // A second ingest of the same pull may change the account's fields, so accounts are copied
        // back; everything else must stay equal.
        assertEquals(d, ingest(d, "a", pulled).copy(accounts = d.accounts)) // a letter already here is not taken again
        assertTrue(serverTasks(d, imap).isEmpty())
        d = d.copy(letters = d.letters.map { it.copy(unread = false, folderId = "a:work") })
        // Reading and moving locally yields one task: mark seen and move to Work, with the flag
        // left alone as null.
        val task = serverTasks(d, imap).single()
        assertEquals(Triple(true, "Work", null as Boolean?), Triple(task.seen, task.moveTo, task.flagged))
        // applyDone records the task as done, so the same difference does not make a task again.
        d = applyDone(d, "a", listOf(task))
        assertTrue(serverTasks(d, imap).isEmpty())
        // The server's own read mark comes back only where nothing local waits to go out.
        d = ingest(d, "a", PullResult(emptyList(), emptyList(), flags = mapOf("<1>" to (false to true))))
        assertEquals(true to true, d.letters.single().let { it.unread to it.starred })
        // Deleting leaves an "account|Message-ID" tombstone and a delete task, and the tombstone
        // stops a later ingest from taking the letter back.
        val deleted = deleteForever(d, setOf(d.letters.single().id))
        assertEquals(listOf("a|<1>"), deleted.tombstones)
        assertTrue(serverTasks(deleted, imap).single().delete)
        assertTrue(ingest(deleted, "a", pulled).letters.isEmpty())
    }

    @Test
    fun rulesApplyInOrderAndStopWhenAsked() {
        // toWork matches on any account, needs all of its conditions and stops later rules; star
        // works only on account "a" and needs any one condition.
        val toWork = Rule("r1", "Work", true, "any", "all", listOf(RuleCondition("from", "contains", "ann@")),
            listOf(RuleAction("move", "a:work"), RuleAction("read")), true)
        val star = Rule("r2", "Star", true, "a", "any", listOf(RuleCondition("subject", "contains", "hi, news")), listOf(RuleAction("star")), false)
        // The sender matches toWork, which moves the letter and marks it read, and its stop flag
        // keeps star from running.
        assertEquals(Triple("a:work", false, false), applyRules(letter("1"), listOf(toWork, star), desk).let { Triple(it.folderId, it.unread, it.starred) })
        // Another sender misses toWork; the subject "Hi" matches one of the comma-separated words,
        // with case ignored, so the letter is starred.
        assertTrue(applyRules(letter("2", from = "bob@x.example"), listOf(toWork, star), desk).starred)
        // A rule with no conditions never matches.
        assertFalse(ruleMatches(letter("3"), toWork.copy(conditions = emptyList())))
        // "is" on another field is not met by the sender's address.
        assertFalse(ruleMatches(letter("3"), toWork.copy(conditions = listOf(RuleCondition("subject", "is", "ann@x.example")))))
        assertFalse(ruleMatches(letter("3"), star.copy(accountId = "other")))
        val withLetters = desk.copy(letters = listOf(letter("1"), letter("4", "a:junk")), rules = listOf(star, toWork))
        // Only inbox letters are run through the rules: the first moves to Work, and the junk
        // letter stays where it is.
        assertEquals(listOf("a:work", "a:junk"), runRulesOnInbox(withLetters).letters.map { it.folderId })
        assertTrue(applyRuleToInbox(withLetters, star).letters.first().starred)
        // Moving r2 down by one puts it after r1; moving it up from the first place returns an
        // unchanged desk.
        assertEquals(listOf("r1", "r2"), moveRule(withLetters, "r2", 1).rules.map { it.id })
        assertEquals(withLetters, moveRule(withLetters, "r2", -1))
        assertEquals("From has “ann@” → move to Work, mark read", describeRule(toWork, desk))
        val drafted = ruleFromLetter(letter("5", subject = "Re: Fwd: Plans").copy(to = listOf(Address("", "me@a.example"))))
        // The drafted rule takes the sender, the recipient and the subject with its Re: and Fwd:
        // prefixes removed.
        assertEquals(listOf("from" to "ann@x.example", "to" to "me@a.example", "subject" to "Plans"), drafted.conditions.map { it.field to it.value })
    }

    @Test
    fun receiptsGoOnlyToTheSenderOrTheirDomain() {
        val asked = letter("1").copy(receiptTo = "ann@x.example")
        assertTrue(receiptAllowed(desk, imap, asked))
        // A receipt may go to another address on the sender's domain, but not to a different
        // domain, not from junk and not when the account turns receipts off.
        assertTrue(receiptAllowed(desk, imap, asked.copy(receiptTo = "bounce@x.example")))
        assertFalse(receiptAllowed(desk, imap, asked.copy(receiptTo = "else@y.example")))
        assertFalse(receiptAllowed(desk, imap, asked.copy(folderId = "a:junk")))
        assertFalse(receiptAllowed(desk, imap.copy(sendReadReceipts = false), asked))
    }

    @Test
    fun scheduledLettersFallDueAndTheChoicesFollowTheClock() {
        // The fixed instant is noon UTC; the due letter's time is an hour earlier and the later
        // one's an hour after.
        val now = Instant.parse("2026-10-12T12:00:00Z")
        val d = withScheduledFolder(desk, "a")
        val due = letter("1", scheduledFolderId("a")).copy(sendAt = "2026-10-12T11:00:00Z")
        val later = letter("2", scheduledFolderId("a")).copy(sendAt = "2026-10-12T13:00:00Z")
        val garbled = letter("3", scheduledFolderId("a")).copy(sendAt = "soon")
        // Unparseable times count as due; the due letter comes before the garbled one, although
        // the input lists them the other way round.
        assertEquals(listOf("1", "3"), dueLetters(d.copy(letters = listOf(later, garbled, due)), now).map { it.id })
        // A Monday at 16:55 UTC: too late for an evening choice, and next Monday is a week away,
        // so it gets its own choice.
        val monday = ZonedDateTime.of(2026, 10, 12, 16, 55, 0, 0, utc)
        assertEquals(listOf("Tomorrow morning", "Tomorrow afternoon", "Monday morning"), sendLaterChoices(monday).map { it.first })
        // At 9:00 the first choice is the same evening.
        assertEquals("This evening", sendLaterChoices(monday.withHour(9)).first().first)
        val sunday = sendLaterChoices(monday.minusDays(1).withHour(9))
        assertEquals(3, sunday.size) // Monday is tomorrow, so no separate Monday morning
        // Clock.use24 is global, so the test sets it back at the end.
        Clock.use24 = true
        val five = monday.withHour(17).withMinute(0)
        assertEquals("Mon, Oct 12, 17:00", sendLaterLabel(five, monday))
        // A time on the same day shows the time only; a date in another year shows a short numeric
        // date.
        assertEquals("17:00", sendLaterShort(five, monday))
        assertEquals("1/4/27 08:00", sendLaterShort(ZonedDateTime.of(2027, 1, 4, 8, 0, 0, 0, utc), monday))
        Clock.use24 = false
    }

    @Test
    fun aSyncKeepsPendingEditsAndDayViewsShowWhatIsVisible() {
        // Calendar c is writable; calendar h is hidden.
        val source = CalendarSource("s", "caldav", "Work", calendars = listOf(RemoteCalendar("c", "C", writable = true), RemoteCalendar("h", "H", shown = false)))
        val pending = CalEvent("s|1", "Mine", "2026-10-12", sourceId = "s", calendarId = "c", remoteId = "1", pending = "update")
        // "old" has no remote id and is not in the incoming list.
        val d = desk.copy(calendarSources = listOf(source), events = listOf(pending, CalEvent("old", "Gone", "2026-10-12", sourceId = "s")))
        // The merge keeps the pending local edit over the server title "Theirs", drops "old",
        // keeps the hidden calendar's event and stamps lastSync with the instant passed in.
        val merged = CalendarSync.mergeInto(d, "s", listOf(pending.copy(title = "Theirs", pending = ""),
            CalEvent("s|2", "New", "2026-10-12", sourceId = "s", calendarId = "c", remoteId = "2"),
            CalEvent("s|3", "Hidden", "2026-10-12", "08:00", sourceId = "s", calendarId = "h", remoteId = "3"),
            CalEvent("s|4", "Span", "2026-10-10", allDay = true, endDate = "2026-10-13", sourceId = "s", calendarId = "c", remoteId = "4")),
            "", Instant.EPOCH)
        assertEquals(listOf("Mine", "New", "Hidden", "Span"), merged.events.map { it.title })
        assertEquals("1970-01-01T00:00:00Z", merged.calendarSources.single().lastSync)
        // The day view puts the all-day span first, leaves out the hidden calendar, then lists the
        // other events.
        assertEquals(listOf("Span", "Mine", "New"), eventsOn(merged, "2026-10-12").map { it.title })
        // The day list of a span includes its end date, so it has four days.
        assertEquals(listOf("2026-10-10", "2026-10-11", "2026-10-12", "2026-10-13"), eventDays(merged.events.last()))
        // The second item of each pair is a calendar id; the hidden calendar h is not among them.
        assertEquals(listOf("", "c"), writableCalendars(merged).map { it.second })
        // An end of 01:00 before a start of 23:00 rolls over to the next day; reminder -1 takes
        // the default of 10, and an empty title becomes a placeholder.
        val f = fieldsOf(CalEvent("x", "", "2026-10-12", "23:00", "01:00", reminder = -1), utc, 10)
        assertEquals(Triple("(no title)", Instant.parse("2026-10-13T01:00:00Z"), 10), Triple(f.title, f.end, f.reminder))
        // Reminder -2 means no reminder at all.
        assertNull(fieldsOf(CalEvent("x", "T", "2026-10-12", reminder = -2), utc, 10).reminder)
        assertEquals("Synced 5 min ago", syncedAgo("2026-10-12T11:55:00Z", Instant.parse("2026-10-12T12:00:00Z")))
        assertEquals("Not synced yet", syncedAgo(""))
        assertEquals("Today, all day", EventReminders.whenText(CalEvent("x", "T", "2026-10-12", allDay = true), LocalDate.parse("2026-10-12")))
    }

    @Test
    fun iCalRepeatsAreExpandedAndPatchesKeepTheOtherLines() {
        // The series repeats Monday and Wednesday until a set day and has one EXDATE; a
        // RECURRENCE-ID block moves one Monday to 12:00 Berlin time; a third event repeats daily
        // without end.
        val text = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:w\r\nDTSTART;TZID=Europe/Berlin:20261005T100000\r\nDTEND;TZID=Europe/Berlin:20261005T110000\r\n" +
            "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=20261021\r\nEXDATE;TZID=Europe/Berlin:20261007T100000\r\nSUMMARY:Class\\, room 4\r\n" +
            "ATTENDEE:mailto:jon@example.com\r\nBEGIN:VALARM\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n" +
            "BEGIN:VEVENT\r\nUID:w\r\nRECURRENCE-ID;TZID=Europe/Berlin:20261012T100000\r\nDTSTART;TZID=Europe/Berlin:20261012T120000\r\n" +
            "DURATION:PT1H\r\nSUMMARY:Class moved\r\nEND:VEVENT\r\n" +
            "BEGIN:VEVENT\r\nUID:d\r\nDTSTART;VALUE=DATE:20261010\r\nSUMMARY:Fair\r\nRRULE:FREQ=DAILY\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        val events = ICal.events(text, utc)
        // The escaped comma is restored, and the -PT15M alarm becomes a 15-minute reminder.
        assertEquals("Class, room 4" to 15, events[0].summary to events[0].reminder)
        val from = ZonedDateTime.of(2026, 10, 1, 0, 0, 0, 0, utc)
        val occ = ICal.occurrences(events.take(2), from, from.plusMonths(1))
        // In Berlin summer time, 10:00 is 08:00Z. The excluded Wednesday is missing, the second
        // Monday appears at the override's 10:00Z, and the Wednesday on the UNTIL day is still
        // included.
        assertEquals(listOf("2026-10-05T08:00Z", "2026-10-12T10:00Z", "2026-10-14T08:00Z", "2026-10-19T08:00Z", "2026-10-21T08:00Z"),
            occ.map { it.start.toString() })
        assertTrue(occ.all { it.repeats })
        // An endless rule stops at the window.
        assertEquals(3, ICal.occurrences(events.drop(2), from, ZonedDateTime.of(2026, 10, 13, 0, 0, 0, 0, utc)).size)
        // Patching rewrites the main event's summary and times and drops its alarm, since reminder
        // is -2, but keeps the attendee line and the override block.
        val patched = ICal.patchEvent(text, fieldsOf(CalEvent("x", "Class; new", "2026-10-05", "09:00", "10:00", reminder = -2), utc, 10))
        val main = ICal.events(patched, utc)[0]
        assertEquals(Triple("Class; new", null as Int?, "2026-10-05T09:00Z"), Triple(main.summary, main.reminder, main.start.toString()))
        assertTrue(patched.contains("ATTENDEE:mailto:jon@example.com") && patched.contains("SUMMARY:Class moved"))
        assertTrue(ICal.looksLikeCalendar(ICal.newEvent("n", fieldsOf(CalEvent("n", "New", "2026-10-05"), utc, 10))))
    }

    @Test
    fun failuresAreExplainedAndOnlyDroppedLinesAreRetried() {
        // The messages differ by the cause's wording: a bare "refused" reads as no answer on the
        // port, while "Connection refused" reads as a dropped connection.
        assertTrue(MailBridge.explain(AuthenticationFailedException("bad")).startsWith("the server refused the sign-in (bad)"))
        assertTrue(MailBridge.explain(MessagingException("x", ConnectException("refused"))).startsWith("no answer on that port"))
        assertTrue(MailBridge.explain(MessagingException("x", ConnectException("Connection refused"))).startsWith("the server dropped the connection"))
        assertTrue(MailBridge.explain(SSLHandshakeException("no")).startsWith("the secure connection failed"))
        assertEquals("the server said no", MailBridge.explain(MessagingException("")))
        // A timeout cause counts as transient; an authentication failure does not, even with a
        // reset message, and neither does a plain IOException.
        assertTrue(NetworkState.isTransient(MessagingException("x", SocketTimeoutException())))
        assertFalse(NetworkState.isTransient(AuthenticationFailedException("Connection reset")))
        assertFalse(NetworkState.isTransient(IOException("disk full")))
    }

    @Test
    fun theConnectionLogHidesSecrets() {
        // The SASL PLAIN form: NUL, user, NUL, password, in Base64.
        val b64 = java.util.Base64.getEncoder().encodeToString("\u0000me\u0000pw-secret".toByteArray())
        val a = imap.copy(password = "pw-secret")
        assertEquals("A1 LOGIN me •••", ConnectionLog.redact(a, "A1 LOGIN me pw-secret"))
        assertEquals("IMAP  AUTHENTICATE PLAIN •••", ConnectionLog.redact(a, "IMAP  AUTHENTICATE PLAIN $b64"))
        // A PASS argument is masked even when it isn't the account's password, and other lines
        // pass through unchanged.
        assertEquals("PASS •••", ConnectionLog.redact(a, "PASS hunter"))
        assertEquals("* OK ready", ConnectionLog.redact(a, "* OK ready"))
    }

    @Test
    fun mailtoLinksAndAccountSetupHelpers() {
        // Recipients come from the path, and the repeated to= address is not added twice; %20
        // gives a space, "+" stays a plus and %0D%0A gives a newline.
        val parts = parseMailto("mailto:ann@x.example,bob@x.example?cc=c@x.example&subject=A%20b&body=1+1%0D%0A2&to=ann@x.example")
        assertEquals(MailtoParts(listOf("ann@x.example", "bob@x.example"), listOf("c@x.example"), emptyList(), "A b", "1+1\n2"), parts)
        assertEquals(MailtoParts(), parseMailto("https://x.example"))
        // Provider detection ignores case and knows the googlemail domain; a lookalike domain or
        // an address with no domain finds nothing.
        assertEquals("gmail", detectProvider("Ann@Mail.GoogleMail.com")?.id)
        assertNull(detectProvider("ann@notgmail.com"))
        assertNull(detectProvider("ann"))
        assertEquals("mail.site.org", applyDomain(providerById("cpanel"), "mail.site.org").incomingHost)
        // An unknown provider id falls back to "custom".
        assertEquals("custom", providerById("missing").id)
        // Switching SMTP from port 587 to ssl moves it to 465; a custom port such as 1234 is kept.
        assertEquals(465, portAfterSecurityChange("smtp", 587, "ssl"))
        assertEquals(1234, portAfterSecurityChange("imap", 1234, "ssl"))
        assertEquals(110, defaultPort("pop3", "none"))
    }

    @Test
    fun mailTextIsReadFromEnrichedTextAndRawSources() {
        // Bold and italic map to HTML tags, a blank line becomes <br> and a single newline a
        // space; "<<" is a literal "<" and is escaped; a color param becomes a style, and a stray
        // param is dropped.
        assertEquals("<b>Hall</b><br><i>a &lt;b&gt;</i> <span style=\"color:red\">x</span>",
            enrichedToHtml("<bold>Hall</bold>\n\n<italic>a <<b></italic>\n<color><param>red</param>x</color><param>dropped</param>"))
        val raw = "Content-Type: multipart/alternative; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nplain\r\n" +
            "--b1\r\nContent-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n<p>caf=C3=A9</p>\r\n--b1--\r\n"
        // The HTML alternative is chosen, and its quoted-printable UTF-8 is decoded.
        assertEquals("<p>café</p>", htmlFromSource(raw)!!.trim())
        assertNull(htmlFromSource("Content-Type: text/plain\r\n\r\nhi"))
        // The header section stops at the first blank line, with CRLF turned into LF.
        assertEquals("Subject: Hi\nFrom: a@b.example", headerSection("Subject: Hi\r\nFrom: a@b.example\r\n\r\nbody"))
        assertEquals("From: Ann <ann@x.example>\nSubject: Hi\nMessage-ID: <1>", knownHeaders(letter("1")))
    }

    @Test
    fun screenHelpersOrderAndLabelThings() {
        val b = imap.copy(id = "b"); val c = imap.copy(id = "c")
        // Listed ids come first in the given order, the unknown "x" is skipped, and the rest
        // follow.
        assertEquals(listOf("c", "a", "b"), reorderAccounts(listOf(imap, b, c), listOf("c", "x", "a")).map { it.id })
        // Each item is 100 high; "a" passes a neighbour when its offset goes beyond half that
        // height. 160 passes "b" and leaves 60, which passes "c" and leaves -40; 50 is not beyond
        // half, so nothing moves.
        assertEquals(listOf("b", "c", "a") to -40f, dragStep(listOf("a", "b", "c"), "a", 160f) { 100 })
        assertEquals(listOf("a", "b") to 50f, dragStep(listOf("a", "b"), "a", 50f) { 100 })
        // now is 100,000 ms after the epoch: a sync 40 seconds earlier is recent, and a lastSync
        // at five minutes is not.
        assertTrue(recentlyChecked(imap.copy(lastSync = "1970-01-01T00:01:00Z"), now = 100_000))
        assertFalse(recentlyChecked(imap.copy(lastSync = "1970-01-01T00:05:00Z"), now = 100_000))
        // A custom account's CalDAV server is built from its incoming host; a gmail account gets
        // none.
        assertEquals("https://h:2080", calDavServerFor(imap))
        assertNull(calDavServerFor(imap.copy(providerId = "gmail")))
        // With a generic MIME type, the extension decides, ignoring case; otherwise an audio MIME
        // type gives "audio".
        assertEquals("video", mediaKind(AttachmentMeta("Clip.MP4", 1, "application/octet-stream")))
        assertEquals("audio", mediaKind(AttachmentMeta("x", 1, "audio/ogg")))
        assertNull(mediaKind(AttachmentMeta("notes.txt", 1, "text/plain")))
        assertEquals(0xFFC4A15A, toneColor("unknown"))
        // Chained prefixes, including a numbered AW[2], are all removed.
        assertEquals("Plan", bareSubject("Re: Fwd: AW[2]: Plan"))
    }
}
