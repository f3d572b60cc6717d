package com.dordatro.quantumconnect

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Message
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage

/** GreenMail on loopback ports as the IMAP, POP3 and SMTP server. */
class MailServer : AutoCloseable {
    val green = GreenMail(ServerSetup.dynamicPort(ServerSetup.SMTP_POP3_IMAP)).apply { start() }

    /** An account of the app on this server, with the mailbox made for it. */
    fun account(id: String, email: String, protocol: String = "imap", password: String = "secret"): Account {
        green.setUser(email, email, password)
        return Account(id, "Test $id", email, "Tester", "river", protocol, "custom", email, password,
            "127.0.0.1", if (protocol == "pop3") green.pop3.port else green.imap.port, "none",
            "127.0.0.1", green.smtp.port, "none")
    }

    /** Delivers a letter into [to]'s inbox. */
    fun deliver(to: String, subject: String, body: String = "Hello", from: String = "ann@example.com",
                headers: Map<String, String> = emptyMap()): MimeMessage {
        val m = MimeMessage(GreenMailUtil.getSession(green.smtp.serverSetup))
        m.setFrom(InternetAddress(from))
        m.setRecipient(Message.RecipientType.TO, InternetAddress(to))
        m.subject = subject
        m.setText(body)
        headers.forEach { (k, v) -> m.setHeader(k, v) }
        m.saveChanges()
        (green.userManager.getUser(to) ?: green.setUser(to, to, "secret")).deliver(m)
        return m
    }

    override fun close() = green.stop()
}

/** The desk with [account] and its folders added. */
fun Desk.with(account: Account) = copy(accounts = accounts + account, folders = folders + systemFolders(account.id))

/** A plain-text letter from [account]. */
fun letterFrom(account: Account, to: String, subject: String, text: String = "Body of $subject") =
    Outgoing(account.id, to, "", "", subject, "text", text, "")

/** A mailbox of [email] on the server, made when missing. */
fun MailServer.box(email: String, name: String): com.icegreen.greenmail.store.MailFolder {
    val user = green.userManager.getUser(email) ?: green.setUser(email, email, "secret")
    val host = green.managers.imapHostManager
    return host.getFolder(user, name) ?: host.createMailbox(user, name)
}

fun MailServer.hasBox(email: String, name: String) =
    green.managers.imapHostManager.getFolder(green.userManager.getUser(email), name) != null
