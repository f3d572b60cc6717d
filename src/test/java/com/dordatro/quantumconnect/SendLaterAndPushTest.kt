/*
 * Checks two background paths against a local mail server. First, letters scheduled for a time
 * already past are sent once their WorkManager job is made to run. A send that fails keeps its
 * error on the letter and raises a notification. Second, an account with push on starts
 * PushService once the activity is paused. Robolectric only records that start, so the test builds
 * the service by hand; it then picks up a new delivery and notifies while the app is away.
 */
package com.dordatro.quantumconnect

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SendLaterAndPushTest : AppTest() {
    private val server = MailServer()
    private val ann = "ann@qc.example"

    @After
    fun stop() = server.close()

    /** Lets the letter's planned send run now. */
    private fun runPlanned(letterId: String) {
        // single() fails when the letter has no planned work or more than one entry under its
        // unique name. Marking the constraints met lets the test driver run the work at once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quantumconnect-send-later-$letterId").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    @Test
    fun scheduledLettersGoOutWhenDueAndAFailureStaysWithItsReason() {
        val account = server.account("sl", ann)
        val vm = launch().vm
        vm.update { it.with(account) }
        // Both times are in the past, so each letter is due as soon as any send-later run looks at
        // it.
        vm.scheduleSend(letterFrom(account, "jon@example.com", "Later"), Instant.now().minusSeconds(30))
        assertTrue(vm.notice!!.text.startsWith("Scheduled for "))
        vm.scheduleSend(letterFrom(account, "jon@example.com", "Later too"), Instant.now().minusSeconds(10))
        // The ids are taken now, while both letters are still in the scheduled folder; once sent,
        // they leave it.
        val ids = vm.desk.letters.filter { it.folderId == "sl:scheduled" }.map { it.id }
        // The first letter's run sends both due letters, each once, and removes both schedules.
        runPlanned(ids.first { id -> vm.desk.letters.single { it.id == id }.subject == "Later" })
        waitFor { ids.all { id -> vm.desk.letters.none { it.id == id } } }
        // isFinished holds for succeeded, failed and cancelled work alike, so this passes whether
        // the second letter's own job ran or was dropped.
        waitFor { ids.all { id -> WorkManager.getInstance(app).getWorkInfosForUniqueWork("quantumconnect-send-later-$id").get().all { it.state.isFinished } } }
        assertEquals(listOf("Later", "Later too"), server.green.receivedMessages.map { it.subject }.sorted())
        assertTrue(vm.desk.letters.count { it.folderId == "sl:sent" } == 2 && vm.desk.letters.all { it.sendError.isBlank() })
        assertTrue("Scheduled letter not sent yet" !in notificationTitles())

        // Setting every account's outgoing port to 1 makes the next send fail, which the sendError
        // check below depends on.
        vm.update { d -> d.copy(accounts = d.accounts.map { it.copy(outgoingPort = 1) }) }
        vm.scheduleSend(letterFrom(account, "jon@example.com", "Never"), Instant.now().minusSeconds(5))
        val stuck = vm.desk.letters.single { it.folderId == "sl:scheduled" }.id
        runPlanned(stuck)
        waitFor { vm.desk.letters.single { it.id == stuck }.sendError.isNotBlank() }
        waitFor { "Scheduled letter not sent yet" in notificationTitles() }
    }

    @Test
    fun instantMailWatchesWithIdleAndNotifiesWhileTheAppIsAway() {
        val account = server.account("pu", ann).copy(push = true)
        val a = launch()
        a.vm.update { it.with(account) }
        a.pause().resume().pause()
        val started = shadowOf(app).nextStartedService
        assertEquals(PushService::class.java.name, started.component!!.className)
        // Robolectric only records the start intent, so the service is created and started from
        // that intent here.
        val service = Robolectric.buildService(PushService::class.java, started).create().startCommand(0, 1)
        try {
            waitFor { ConnectionLog.read(app, "pu").contains("Instant mail: watching INBOX (the server tells") }
            server.deliver(ann, "Right now", from = "jon@example.com")
            waitFor { a.vm.desk.letters.any { it.subject == "Right now" } }
            waitFor { "jon@example.com" in notificationTitles() }
        } finally {
            // Destroyed in finally, so the service stops even when a wait above times out.
            service.destroy()
        }
    }
}
