/*
 * Tests the desk's storage and the actions that go through the view model: saving to desk.json
 * with sealed passwords, keeping message bodies in separate files, backup and restore, undo,
 * sender blocking and rules, and crash reports. The tests read back the files the app writes, and
 * where needed they reach private fields through reflection, such as Bodies' writer executor. That
 * executor lets one test hold the body writer and check the order of queued writes.
 */
package com.dordatro.quantumconnect

import android.net.Uri
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The letter ids used here, such as msg-html and msg-junk, must already be in the desk that launch
 * creates.
 */
class DeskJobsTest : AppTest() {

    @Test
    fun theDeskIsKeptWithSealedPasswordsAndBodiesApart() {
        val vm = launch().vm
        // Gives every account a password, so the file on disk can be searched for it.
        vm.update { d -> d.copy(theme = "dark", notify = false, accounts = d.accounts.map { it.copy(password = "hunter22", notify = false) }) }
        vm.act("Deleted") { deleteForever(it, setOf("msg-junk")) }
        // flush writes the desk at once instead of waiting for a queued save.
        repo.flush()
        val file = File(app.filesDir, "desk.json")
        // The password must not appear as plain text in the file.
        assertFalse(file.readText().contains("hunter22"))
        // Reading the file back with KeystoreSecrets unseals the password and gives a desk equal
        // to the model's.
        val again = file.reader().use { readDesk(it, KeystoreSecrets) }
        assertEquals(vm.desk, again)
        assertEquals("hunter22", again.accounts.first().password)
        val html = again.letters.single { it.id == "msg-html" }
        // The HTML body is marked as kept apart and left empty in the desk itself.
        assertTrue(html.bodyKept && html.html.isEmpty())
        assertTrue(Bodies.full(html).html.contains("Welcome to formatted mail"))
        // A body written at once replaces one still queued, in memory and on disk.
        val gate = CountDownLatch(1)
        (Bodies::class.java.getDeclaredField("writer").apply { isAccessible = true }.get(null) as ExecutorService).execute { gate.await() }
        // The writer is blocked by the gate, so this older body stays queued.
        Bodies.stash(html.copy(html = "<p>Older</p>", bodyKept = false))
        // now = true writes the newer body without waiting in the queue.
        Bodies.stash(html.copy(html = "<p>Newer</p>", bodyKept = false), now = true)
        // The newer body is seen while the older one is still queued.
        assertEquals("<p>Newer</p>", Bodies.full(html).html)
        gate.countDown()
        // settle waits until the released queue has run, and the older write must not overwrite
        // the newer one on disk.
        Bodies.settle()
        assertEquals("<p>Newer</p>", Bodies.read(html.id)!!.html)
    }

    @Test
    fun backupsAreSavedAndRestoredAndOtherFilesRefused() {
        val vm = launch().vm
        vm.update { d -> d.copy(accounts = d.accounts.map { it.copy(password = "hunter22") }) }
        // Backups are written to and read from a file URI in the cache directory.
        val uri = Uri.fromFile(File(app.cacheDir, "desk-backup.json"))
        // after gives the text of the notice the action left.
        assertEquals("Backup saved", vm.after { saveBackup(uri) })
        val saved = vm.desk
        // The desk is emptied so the restore has to bring everything back.
        vm.update { it.copy(letters = emptyList(), accounts = emptyList()) }
        assertEquals("Desk restored", vm.after { restoreBackup(uri) })
        assertEquals(saved.accounts, vm.desk.accounts)
        // The restore also brings back the message bodies kept apart from the desk.
        assertTrue(Bodies.full(vm.desk.letters.single { it.id == "msg-html" }).html.contains("Welcome to formatted mail"))
        // Malformed JSON is refused, and the desk stays as it was.
        vm.replaceFromJson("{\"letters\": 3")
        assertEquals("That file is not a Quantum Connect backup.", vm.notice!!.text)
        assertEquals(saved.accounts, vm.desk.accounts)
        // A plain text file gets the same refusal when it is restored.
        File(app.cacheDir, "not-a-backup.txt").writeText("hello")
        assertEquals("That file is not a Quantum Connect backup.",
            vm.after { restoreBackup(Uri.fromFile(File(app.cacheDir, "not-a-backup.txt"))) })
    }

    @Test
    fun undoBringsBackWhatAnActChanged() {
        val vm = launch().vm
        val before = vm.desk
        // The act leaves a notice that offers undo.
        vm.act("Deleted") { deleteForever(it, setOf("msg-notes")) }
        assertTrue(vm.notice!!.undo)
        vm.undo()
        assertEquals(before.letters, vm.desk.letters)
        // An empty tombstone list shows that undo also took back the delete's tombstone.
        assertTrue(vm.desk.tombstones.isEmpty())
        // A move to the trash role puts the letter in its account's trash folder.
        vm.act("Moved to Trash") { moveToRole(it, setOf("msg-invoice"), "trash") }
        assertEquals("acct-north:trash", vm.desk.letters.single { it.id == "msg-invoice" }.folderId)
        vm.say("Something else")
        vm.undo() // a later notice ends the chance to undo
        assertEquals("acct-north:trash", vm.desk.letters.single { it.id == "msg-invoice" }.folderId)
    }

    @Test
    fun blockingASenderAndRunningRulesGoThroughTheModel() {
        val vm = launch().vm
        // The address is trimmed, and its letter case is kept in the rule name.
        vm.blockSender(" claim@FREE-CABIN.example ")
        assertTrue(vm.notice!!.undo)
        assertEquals("Block claim@FREE-CABIN.example", vm.desk.rules.first().name)
        // Running the desk's rules moves msg-notes to the reading folder.
        vm.update(::runRulesOnInbox)
        assertEquals("acct-north:reading", vm.desk.letters.single { it.id == "msg-notes" }.folderId)
        // A rule built from a letter, with its action replaced by star.
        val rule = ruleFromLetter(vm.desk.letters.single { it.id == "msg-choir" }).copy(actions = listOf(RuleAction("star")))
        // Moving the new last rule by -1 moves it up one place, so it becomes the second to last.
        vm.update { applyRuleToInbox(moveRule(it.copy(rules = it.rules + rule), rule.id, -1), rule) }
        assertTrue(vm.desk.letters.single { it.id == "msg-choir" }.starred)
        assertEquals(rule.id, vm.desk.rules[vm.desk.rules.size - 2].id)
        // The description joins the conditions with dots and puts the actions after an arrow.
        assertEquals("From has “helen@parishdesk.example” · To has “office@parishdesk.example” · Subject has “Choir practice moved to the hall” → star",
            describeRule(rule, vm.desk))
    }

    @Test
    fun aCrashIsWrittenAndReadBack() {
        // launch installs the app's crash handler, which is called directly below.
        launch()
        assertNull(CrashReport.pending(app))
        // Calling the handler writes a report that includes the exception's class and message.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(CrashReport.pending(app)!!.contains("IllegalStateException: boom"))
        // After clear, no report is pending.
        CrashReport.clear(app)
        assertNull(CrashReport.pending(app))
    }
}
