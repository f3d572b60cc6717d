/*
 * Runs the desk view model's mail jobs end to end against a MailServer, which is GreenMail on
 * loopback ports. Each test makes accounts and mailboxes on that server first, then launches the
 * app and adds the account and its system folders to the desk with `with`. It then starts a job:
 * sync, load older, connection test, send, draft, folder work, read receipt or attachment
 * handling. The checks cover both the desk state and what landed on the server. Outcomes arrive
 * either as the notice string that `after` returns, or through callbacks that `waitFor` polls
 * until they fire.
 */
package com.dordatro.quantumconnect

import android.net.Uri
import androidx.core.content.FileProvider
import jakarta.mail.Flags
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * JUnit makes a new instance for each test method, so every test gets its own freshly started
 * server with empty mailboxes.
 */
class MailJobsTest : AppTest() {
    /**
     * GreenMail starts as this field is built, on dynamic ports, so nothing here needs fixed
     * ports.
     */
    private val server = MailServer()
    private val ann = "ann@qc.example"

    /**
     * Stopping the server after each test frees its ports and threads before the next instance
     * starts another one.
     */
    @After
    fun stop() = server.close()

    /**
     * The server account has to exist before the app syncs, because it creates the GreenMail user
     * with the password the Account carries.
     */
    private fun imapDesk(): Pair<DeskViewModel, Account> {
        val account = server.account("im", ann)
        val vm = launch().vm
        vm.update { it.with(account) }
        return vm to account
    }

    @Test
    fun checkMailIngestsImapAndPop3WithRulesAndFollowsMovesElsewhere() {
        val imap = server.account("arc", ann)
        // A POP3 account is pointed at the POP3 port by MailServer.account; its letter lands in a
        // second user's inbox.
        val pop = server.account("po", "bob@qc.example", "pop3")
        server.deliver(ann, "Invoice 7")
        server.deliver("bob@qc.example", "Hello Bob")
        // A letter this phone keeps in INBOX that was filed into Archive elsewhere.
        val moved = server.deliver(ann, "Filed elsewhere")
        val inbox = server.box(ann, "INBOX")
        // Deliveries append, so the last INBOX message is the one just delivered.
        inbox.moveMessage(inbox.messages.last().uid, server.box(ann, "Archive"))
        val vm = launch().vm
        // The local letter claims serverFolder INBOX and carries the moved message's Message-ID,
        // which is the only link a sync can follow to Archive.
        vm.update { it.with(imap).with(pop).copy(letters = it.letters + Letter("kept", "arc", "arc:inbox",
            Address("", "ann@example.com"), subject = "Filed elsewhere", text = "", date = "",
            messageId = moved.messageID, serverFolder = "INBOX")) }
        // One new letter from each account; the kept letter is matched by Message-ID rather than
        // counted as new.
        assertEquals("2 new letters", vm.after { sync(listOf("arc", "po"), "inbox", false) })
        val desk = vm.desk
        assertTrue(desk.letters.single { it.subject == "Invoice 7" }.starred) // the sample rule "Mark invoices"
        assertEquals("arc:inbox", desk.letters.single { it.subject == "Invoice 7" }.folderId)
        // Syncing links the local inbox folder to the server's INBOX path.
        assertEquals("INBOX", desk.folders.single { it.id == "arc:inbox" }.remotePath)
        assertEquals("po:inbox", desk.letters.single { it.subject == "Hello Bob" }.folderId)
        // The moved letter follows the server: both its local folder and its serverFolder switch
        // to the archive.
        assertEquals("arc:archive" to "Archive", desk.letters.single { it.id == "kept" }.let { it.folderId to it.serverFolder })
        // A mistake it checks for: an account without its password.
        vm.update { d -> d.copy(accounts = d.accounts.map { if (it.id == "po") it.copy(password = "") else it }) }
        // The message uses the account's display name, which MailServer.account builds as "Test "
        // plus the id.
        assertEquals("Test po needs a password.", vm.after { sync(listOf("po"), "inbox", false) })
    }

    @Test
    fun loadOlderFetchesThePageBeforeTheNewest() {
        // 33 letters, numbered 0 to 32, with letter 0 delivered first.
        repeat(33) { server.deliver(ann, "Letter $it") }
        val (vm, _) = imapDesk()
        // The first sync takes 30 of the 33, and the oldest one is not among them; loadOlder
        // brings the remaining 3, and a second call finds none.
        assertEquals("30 new letters", vm.after { sync(listOf("im"), "inbox", false) })
        assertEquals("3 older letters", vm.after { loadOlder(listOf("im"), "inbox") })
        assertTrue(vm.desk.letters.any { it.subject == "Letter 0" })
        assertEquals("No older letters", vm.after { loadOlder(listOf("im"), "inbox") })
    }

    @Test
    fun testAccountReportsBothServersAndKeepsALog() {
        val (vm, account) = imapDesk()
        // A stale lastError is planted so the test can show that a successful check clears it.
        vm.update { d -> d.copy(accounts = d.accounts.map { if (it.id == "im") it.copy(lastError = "old") else it }) }
        var outcome: TestOutcome? = null
        vm.test(account) { outcome = it }
        waitFor { outcome != null }
        // The IMAP report counts only INBOX, the one folder this fresh GreenMail user has.
        assertEquals("IMAP: connected and signed in. 1 folders on the server.\nSMTP: connected and signed in.", outcome!!.message)
        // The error is cleared and the stored password stays as it was.
        assertEquals("" to "secret", vm.desk.accounts.single { it.id == "im" }.let { it.lastError to it.password })
        val log = vm.connectionLog("im")
        // The log keeps the result line but must never contain the password.
        assertTrue(log.contains("Result: IMAP") && !log.contains("secret"))
        vm.clearConnectionLog("im")
        assertEquals("", vm.connectionLog("im"))
        outcome = null
        // Only the copy carries the wrong password; the server still expects "secret", so the IMAP
        // sign-in fails.
        vm.test(account.copy(password = "wrong")) { outcome = it }
        waitFor { outcome != null }
        assertTrue(outcome!!.message, outcome!!.message.startsWith("IMAP failed: the server refused the sign-in"))
    }

    @Test
    fun sendWaitsForUndoFilesInSentAndMarksTheReplied() {
        // The Sent mailbox is made beforehand so that the app has a server folder to file the sent
        // copy into.
        server.box(ann, "Sent")
        server.deliver(ann, "Question")
        val (vm, account) = imapDesk()
        vm.after { sync(listOf("im"), "inbox", false) }
        val question = vm.desk.letters.single { it.subject == "Question" }
        // sourceId and sourceKind "reply" tie the outgoing letter to the question; that link is
        // what marks the question answered.
        vm.send(letterFrom(account, "jon@example.com", "Re: Question").copy(sourceId = question.id, sourceKind = "reply"))
        // The notice offers undo, which means the send is held back for a moment rather than going
        // out at once.
        assertTrue(vm.notice!!.undo)
        // The empty block starts no job; the assertion passes only once the held-back send reports
        // "Sent".
        assertEquals("Sent", vm.after(step = 100) {})
        assertEquals("Re: Question", server.green.receivedMessages.last().subject)
        // Exactly one copy is filed on the server, and a local copy shows up in the sent folder.
        assertEquals(1, server.box(ann, "Sent").messageCount)
        assertTrue(vm.desk.letters.single { it.id == question.id }.answered)
        assertTrue(vm.desk.letters.any { it.folderId == "im:sent" && it.subject == "Re: Question" })
        // Undo during the delay keeps it in Drafts, and so does a letter with no recipient.
        vm.send(letterFrom(account, "jon@example.com", "Second thoughts"))
        // Undo is called straight after send, inside the delay, so nothing reaches SMTP.
        vm.undo()
        assertEquals("Not sent. It's in Drafts.", vm.notice!!.text)
        // A letter with an empty recipient is refused at once and is kept as a draft.
        vm.send(letterFrom(account, "", "Nobody"))
        assertEquals("Add at least one recipient.", vm.notice!!.text)
        assertEquals(setOf("Second thoughts", "Nobody"),
            vm.desk.letters.filter { it.folderId == "im:drafts" }.map { it.subject }.toSet())
        assertTrue(server.green.receivedMessages.none { it.subject == "Second thoughts" })
    }

    @Test
    fun saveDraftKeepsTheLetterInDrafts() {
        val (vm, account) = imapDesk()
        vm.saveDraft(letterFrom(account, "jon@example.com", ""))
        assertEquals("Saved to Drafts", vm.notice!!.text)
        assertEquals("(no subject)", vm.desk.letters.single { it.folderId == "im:drafts" }.subject)
    }

    @Test
    fun serverChangesReachTheServerAndLocalFoldersAreMade() {
        server.deliver(ann, "Read me")
        val (vm, _) = imapDesk()
        vm.after { sync(listOf("im"), "inbox", false) }
        val id = vm.desk.letters.single { it.subject == "Read me" }.id
        // One update adds a local custom folder with no server path and marks the letter read and
        // starred; the background push must make the mailbox and set both flags.
        vm.update { d -> d.copy(folders = d.folders + MailFolder("im:bills", "im", "Bills", "custom"),
            letters = d.letters.map { if (it.id == id) it.copy(unread = false, starred = true) else it }) }
        // serverSeen turns true only after the server has taken the read mark, so the server
        // checks below wait on it.
        waitFor(step = 100) { vm.desk.letters.single { it.id == id }.serverSeen }
        val stored = server.box(ann, "INBOX").messages.single()
        assertTrue(stored.isSet(Flags.Flag.SEEN) && stored.isSet(Flags.Flag.FLAGGED))
        assertTrue(server.hasBox(ann, "Bills"))
        // deleteForever queues a server delete; serverDeletes empties once the server copy is
        // gone.
        vm.act("Deleted") { deleteForever(it, setOf(id)) }
        waitFor(step = 100) { vm.desk.serverDeletes.isEmpty() }
        assertEquals(0, server.box(ann, "INBOX").messageCount)
    }

    @Test
    fun foldersAreMadeRenamedAndDeletedOnTheServer() {
        val (vm, _) = imapDesk()
        var made: MailFolder? = null
        // A blank name is tried first; the assertions that follow use the folder handed back for
        // "Trips".
        vm.createFolder("im", "  ", null) { made = it }
        vm.createFolder("im", "Trips", null) { made = it }
        waitFor { made != null }
        assertTrue(server.hasBox(ann, "Trips"))
        assertEquals("Renamed to Journeys", vm.after { renameFolder(made!!.id, "Journeys") })
        assertTrue(server.hasBox(ann, "Journeys"))
        var gone = false
        vm.deleteFolder(made!!.id) { gone = true }
        waitFor { gone }
        assertFalse(server.hasBox(ann, "Journeys"))
        // The folder order screens use: ranked roles first, the rest after.
        server.box(ann, "Archive")
        // A separate javax.mail store lists the server folders, so RankComparator is checked on
        // real Folder objects without the app.
        val store = javax.mail.Session.getInstance(java.util.Properties()).getStore("imap")
        store.connect("127.0.0.1", server.green.imap.port, ann, "secret")
        // Ranks are archive 0 and inbox 1, and the lower rank sorts first, which gives Archive and
        // then INBOX.
        val order = store.defaultFolder.list("*").sortedWith(RankComparator(mapOf("archive" to 0, "inbox" to 1))).map { it.name }
        store.close()
        assertEquals(listOf("Archive", "INBOX"), order)
        // This account id was not added here; the notice and the callback are checked without
        // waiting, so this folder is made locally.
        vm.createFolder("acct-north", "Local", null) { made = it }
        assertEquals("Folder made", vm.notice!!.text)
        assertEquals("Local", made!!.name)
    }

    @Test
    fun openingALetterAnswersItsReadReceipt() {
        // The Disposition-Notification-To header is what asks for a read receipt.
        server.deliver(ann, "Please confirm", from = "jon@example.com",
            headers = mapOf("Disposition-Notification-To" to "jon@example.com"))
        // Receipts go out only because this account has sendReadReceipts turned on.
        val account = server.account("im", ann).copy(sendReadReceipts = true)
        val vm = launch().vm
        vm.update { it.with(account) }
        vm.after { sync(listOf("im"), "inbox", false) }
        assertEquals("Read receipt sent to jon@example.com", vm.after { letterOpened(vm.desk.letters.single { it.subject == "Please confirm" }.id) })
        // The receipt reaches SMTP with the subject prefixed by "Read: ".
        assertEquals("Read: Please confirm", server.green.receivedMessages.last().subject)
    }

    @Test
    fun attachmentsOriginalsHeadersAndImports() {
        // A null session is enough to build the MIME message offline.
        val m = MimeMessage(null as jakarta.mail.Session?)
        m.setFrom("jon@example.com"); m.setRecipients(jakarta.mail.Message.RecipientType.TO, ann); m.subject = "Photos"
        m.setContent(MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setText("See attached") })
            // The second part is an attachment named photo.txt whose content is "pixels".
            addBodyPart(MimeBodyPart().apply { setContent("pixels", "text/plain"); fileName = "photo.txt"; disposition = "attachment" })
        })
        m.saveChanges()
        server.account("im", ann)
        // Storing straight into INBOX skips SMTP, so the multipart structure stays exactly as
        // built.
        server.box(ann, "INBOX").store(m)
        val (vm, _) = imapDesk()
        vm.after { sync(listOf("im"), "inbox", false) }
        val letter = vm.desk.letters.single { it.subject == "Photos" }
        var file: File? = null
        vm.withAttachment(letter, letter.attachments.single()) { file = it }
        waitFor { file != null }
        assertEquals("pixels", file!!.readText())
        file = null
        vm.withOriginal(letter) { file = it }
        waitFor { file != null }
        assertTrue(file!!.readText().contains("Subject: Photos"))
        var headers = ""
        vm.withHeaders(letter) { text, _ -> headers = text }
        waitFor { headers.isNotEmpty() }
        assertTrue(headers.contains("Subject: Photos"))
        // The local text is blanked so that only a fresh fetch can bring "See attached" back.
        vm.update { d -> d.copy(letters = d.letters.map { if (it.id == letter.id) it.copy(text = "") else it }) }
        vm.refreshFromServer(letter)
        waitFor { vm.desk.letters.single { it.id == letter.id }.text == "See attached" }
        // Outgoing attachments: a shared document is copied into the outbox under its own name.
        val shared = File(app.cacheDir, "attachments/trip.txt").apply { parentFile!!.mkdirs(); writeText("plan") }
        val uri = FileProvider.getUriForFile(app, "com.dordatro.quantumconnect.files", shared)
        var added: List<AttachmentMeta>? = null
        // One URI is readable and one points at a provider that doesn't exist; only the first is
        // returned, and the notice reports the partial failure.
        vm.importFiles(listOf(uri, Uri.parse("content://nowhere/x"))) { added = it }
        waitFor { added != null }
        assertEquals("trip.txt", added!!.single().name)
        // The attachment is copied to a local path under its own name, not referenced in place.
        assertEquals("plan", File(added!!.single().localPath).readText())
        assertEquals("Some files could not be attached.", vm.notice!!.text)
    }
}
