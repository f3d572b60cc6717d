package com.dordatro.quantumconnect

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MailJobsTest : AppTest() {
    private val server = MailServer()

    @After
    fun stop() = server.close()

    @Test
    fun checkMailIngestsImapAndPop3WithRules() {
        val imap = server.account("im", "ann@qc.example")
        val pop = server.account("po", "bob@qc.example", "pop3")
        server.deliver("ann@qc.example", "Invoice 7")
        server.deliver("bob@qc.example", "Hello Bob")
        val a = launch()
        a.vm.update { it.with(imap).with(pop) }
        a.vm.sync(listOf("im", "po"), "inbox", false)
        waitFor { !a.vm.busy && a.vm.notice != null }
        val desk = a.vm.desk
        val invoice = desk.letters.single { it.subject == "Invoice 7" }
        assertTrue(invoice.starred) // the sample rule "Mark invoices" applies to any account
        assertEquals("im:inbox", invoice.folderId)
        assertEquals("INBOX", desk.folders.single { it.id == "im:inbox" }.remotePath)
        assertEquals("po:inbox", desk.letters.single { it.subject == "Hello Bob" }.folderId)
        assertEquals("2 new letters", a.vm.notice!!.text)
    }
}

