/*
 * Connects a mail account to its incoming IMAP or POP3 server and its outgoing SMTP server through
 * JavaMail. It can test the settings, page mail in, send letters and read receipts, apply queued
 * edits, find letters that moved, and create, rename or delete folders. Each server call builds
 * its Properties through configure, opens its own store or transport with openStore or
 * openTransport, and closes it in a finally block, so no connection lasts beyond one call.
 * Incoming messages become PulledLetter values through Message.pulled, which picks a body with
 * bodyOf and lists attachments with collectAttachments. Attachments are later found again by the
 * same slash-separated index path through partAt, so both walks must keep the same indices.
 */
package com.dordatro.quantumconnect

import android.content.Context
import android.os.Build
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.util.MailSSLSocketFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Address as MailAddress
import javax.mail.AuthenticationFailedException
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.StoreClosedException
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimePart
import javax.mail.internet.MimeUtility
import javax.mail.search.MessageIDTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.util.ByteArrayDataSource
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocketFactory
import kotlin.math.max

/**
 * Holds no state; every call builds its session from the Account it is given, so calls for
 * different accounts do not share settings.
 */
object MailBridge {

    /**
     * Logs the settings, probes the servers, then tries to sign in to each one, trying password
     * variants in order and stopping at the first that works. The variants that worked are
     * returned so the caller can store them. Example: with password auth, if "" is refused and
     * "login" works, passVariant is "login". If the first try times out instead, the loop stops at
     * once and passVariant stays null.
     */
    fun test(context: Context, account: Account): TestOutcome {
        // Local accounts have no server, so nothing is logged or probed and both returned variants
        // are null.
        if (account.protocol == "local") {
            return TestOutcome("This account is stored only on this device.", null, null)
        }
        val kind = if (account.protocol == "pop3") "POP3" else "IMAP"
        ConnectionLog.begin(context, account, "Test")
        describeSettings(context, account)
        ServerProbe.run(context, account, kind, account.incomingHost,
            account.incomingPort, account.incomingSecurity)
        if (account.outgoingHost.isNotBlank()) {
            ServerProbe.run(context, account, "SMTP", account.outgoingHost,
                account.outgoingPort, account.outgoingSecurity)
        }

        var okIn = ""
        var passVariant: String? = null
        var sendVariant: String? = null
        // With password auth three ways are tried in this order: "" (PLAIN, then LOGIN), "login"
        // and "command". Any other auth type gets one try with its stored variant.
        val inVariants = if (account.incomingAuth == "password")
            listOf("", "login", "command") else listOf(account.incomingAuthVariant)
        run {
            for ((i, variant) in inVariants.withIndex()) {
                // Each try works on a copy, so the caller's account keeps its stored variant
                // whatever happens here.
                val attempt = account.copy(incomingAuthVariant = variant)
                ConnectionLog.line(context, account, "$kind  — signing in with " +
                    variantLabel(attempt.incomingAuth, variant, kind))
                try {
                    val store = openStore(context, attempt)
                    // The store is closed in finally even when listing folders throws; okIn is
                    // assigned only when the inner block completes, and otherwise the catch below
                    // sets it.
                    okIn = try {
                        if (account.protocol == "pop3") {
                            "$kind: connected and signed in."
                        } else {
                            // Listing every folder shows that the IMAP session works past sign-in;
                            // POP3 has no folders, so for it a successful connect is the whole
                            // check.
                            val folders = store.defaultFolder.list("*").size
                            "$kind: connected and signed in. $folders folders on the server."
                        }
                    } finally {
                        store.close()
                    }
                    passVariant = variant
                    ConnectionLog.line(context, account, "$kind  ✓ signed in")
                    break
                } catch (e: Exception) {
                    ConnectionLog.failure(context, account, kind, e)
                    okIn = "$kind failed: ${explain(e)}"
                    // Only a refused sign-in moves on to the next variant, since a network or
                    // certificate error would repeat for each one. After the last variant, or any
                    // other error, okIn keeps the message of that failure.
                    if (e !is AuthenticationFailedException ||
                        i == inVariants.lastIndex) break
                }
            }
        }

        var okOut = ""
        run {
            // This text is what is reported when no outgoing host is set; it is cleared before any
            // SMTP attempt.
            okOut = "SMTP: no outgoing server set."
            if (account.outgoingHost.isNotBlank()) {
                // SMTP has no "command" variant, so password auth tries only "" and "login".
                val outVariants = if (account.outgoingAuth == "password")
                    listOf("", "login") else listOf(account.outgoingAuthVariant)
                okOut = ""
                for ((i, variant) in outVariants.withIndex()) {
                    val attempt = account.copy(outgoingAuthVariant = variant)
                    ConnectionLog.line(context, account, "SMTP  — signing in with " +
                        variantLabel(attempt.outgoingAuth, variant, "SMTP"))
                    try {
                        // Connecting and signing in is the whole SMTP check; nothing is sent and
                        // the transport is closed right away.
                        openTransport(context, attempt).close()
                        sendVariant = variant
                        okOut = if (account.outgoingAuth == "none")
                            "SMTP: connected (no sign-in)."
                        else "SMTP: connected and signed in."
                        ConnectionLog.line(context, account, "SMTP  ✓ " +
                            (if (account.outgoingAuth == "none") "connected"
                            else "signed in"))
                        break
                    } catch (e: Exception) {
                        ConnectionLog.failure(context, account, "SMTP", e)
                        okOut = "SMTP failed: ${explain(e)}"
                        if (e !is AuthenticationFailedException ||
                            i == outVariants.lastIndex) break
                    }
                }
            }
        }
        ConnectionLog.line(context, account, "Result: $okIn | $okOut")
        // Incoming result on the first line and outgoing on the second; a variant stays null for a
        // server that was never reached or never accepted a sign-in.
        return TestOutcome("$okIn\n$okOut", passVariant, sendVariant)
    }

    /** Readable name of the sign-in method being tried, for the connection log. */
    private fun variantLabel(authType: String, variant: String, kind: String): String = when {
        // Auth types are matched before the variant, so a variant left over on an encrypted,
        // OAuth, certificate or no-auth account does not change the label; APOP appears only for
        // POP3.
        authType == "encrypted" -> "encrypted password (DIGEST-MD5 / NTLM" +
            (if (kind == "POP3") " / APOP" else "") + ")"
        authType == "oauth2" -> "OAuth 2.0 (XOAUTH2)"
        authType == "cert" -> "client certificate"
        authType == "none" -> "no sign-in"
        variant == "login" -> "normal password (AUTH LOGIN)"
        variant == "command" -> if (kind == "POP3") "normal password (USER / PASS)"
            else "normal password (LOGIN command)"
        else -> "normal password (AUTH PLAIN, then LOGIN)"
    }

    /** Writes the account's settings, and warnings about common mistakes in
        them, to the connection log. */
    private fun describeSettings(context: Context, account: Account) {
        // A shortcut so each check below writes one line with the same context and account.
        val log: (String) -> Unit = { ConnectionLog.line(context, account, it) }
        // The user name falls back to the email address, and the SMTP user name to that result.
        // These are the same fallbacks that openStore and openTransport use when signing in, so
        // the log shows the names actually sent.
        val user = account.username.ifBlank { account.email }
        val out = account.outgoingUsername.ifBlank { user }
        log("Incoming: ${account.protocol.uppercase()} ${account.incomingHost}" +
            ":${account.incomingPort}, security ${account.incomingSecurity}, " +
            "auth ${account.incomingAuth}, user \"$user\"")
        log("Outgoing: SMTP ${account.outgoingHost}:${account.outgoingPort}, " +
            "security ${account.outgoingSecurity}, auth ${account.outgoingAuth}, " +
            "user \"$out\"")
        // For accounts using MicrosoftAuth, the log reports whether a refresh token is stored
        // instead of describing a password, and it warns when either server is not set to OAuth
        // 2.0.
        if (account.oauthProvider == "microsoft") {
            log("Sign-in: Sign in with Microsoft (" +
                (if (account.oauthRefresh.isBlank()) "not signed in yet"
                 else "signed in; access tokens are renewed automatically") + ")")
            if (account.incomingAuth != "oauth2" || account.outgoingAuth != "oauth2") {
                log("⚠ Microsoft sign-in needs OAuth 2.0 as the authentication on both servers")
            }
        } else {
            // Only the password lengths are written, never their characters.
            log("Password: " + (if (account.password.isEmpty()) "not set"
                else "set (${account.password.length} characters)") +
                (if (account.outgoingPassword.isNotEmpty())
                    "; separate SMTP password set (${account.outgoingPassword.length})"
                else ""))
        }
        // Each user name is checked three ways; one value can raise more than one warning, for
        // example a trailing space is reported both as a space at the end and as containing a
        // space.
        listOf("User name" to user, "SMTP user name" to out).forEach { (label, value) ->
            if (value != value.trim()) log("⚠ $label has a space at the start or end")
            if (value.contains(',') || value.contains(' '))
                log("⚠ $label contains a comma or space: \"$value\"")
            // Only values containing '@' are matched against the address pattern: one '@', no
            // whitespace, and a dot somewhere after the '@'. A value with '@' but no later dot is
            // flagged.
            if (value.contains('@') &&
                !value.trim().matches(Regex("""[^@\s]+@[^@\s]+\.[^@\s]+"""))) {
                log("⚠ $label does not look like a valid address")
            }
        }
        // Empty passwords are skipped, so an unset SMTP password raises no warning.
        listOf("Password" to account.password, "SMTP password" to account.outgoingPassword)
            .forEach { (label, value) ->
            if (value.isNotEmpty() && value != value.trim()) {
                log("⚠ $label starts or ends with a space; most servers will refuse it")
            }
        }
        if (account.allowBadCert) {
            log("⚠ Accept self-signed certificate is ON (certificate checks are off)")
        }
        // Ends the settings block with the platform release, API level and APP_VERSION.
        log("Android ${Build.VERSION.RELEASE} " +
            "(API ${Build.VERSION.SDK_INT}), Quantum Connect $APP_VERSION")
    }

    /** One page of one mailbox; `known` holds the Message-IDs already on this
        phone, which are not downloaded again. */
    fun pull(
        context: Context,
        account: Account,
        mailbox: String,
        limit: Int = 30,
        skip: Int = 0,
        known: Set<String> = emptySet(),
    ): PullResult {
        // The store is opened first and closed in the outer finally, which covers both the POP3
        // return and every IMAP return below.
        val store = openStore(context, account)
        try {
            if (account.protocol == "pop3") {
                // POP3 has one box and no server folders.
                return PullResult(emptyList(), pullPop(store, limit, skip, known))
            }
            // Only folders that can hold messages are listed. Each keeps its display name (or full
            // path when there is none), its full path, and a role guessed from the display name by
            // roleFrom.
            val folders = store.defaultFolder.list("*")
                .filter { (it.type and Folder.HOLDS_MESSAGES) != 0 }.map {
                    val shown = it.name ?: it.fullName
                    RemoteBox(shown, it.fullName, roleFrom(shown))
                }
            // A blank mailbox means the inbox.
            val path = mailbox.ifBlank { "INBOX" }
            val folder = store.getFolder(path)
            // Opened read-only, so paging in letters does not set flags on the server; the finally
            // below closes it without expunging.
            folder.open(Folder.READ_ONLY)
            try {
                val count = folder.messageCount
                // Page from the end backwards; `skip` (how many already shown)
                // moves the window without re-downloading what is on the phone.
                val end = count - skip
                // Example: with 100 messages, skip 30 and limit 30, end is 70 and the page is
                // messages 41 to 70. With skip 100, end is 0 and only the folder list comes back.
                if (end <= 0) return PullResult(folders, emptyList())
                // Clamped at 1: with skip 90, end is 10 and start would be -19, so the page
                // shrinks to messages 1 to 10.
                val start = max(1, end - limit + 1)
                val messages = folder.getMessages(start, end)
                // One batched fetch loads envelope, flags and the two headers for the whole page,
                // instead of one round trip for each message.
                folder.fetch(messages, headerProfile())
                // Messages whose Message-ID is already on this phone still get
                // their state synced, but are not downloaded again.
                val stateSync = LinkedHashMap<String, Pair<Boolean, Boolean>>()
                // Both maps keep server order, and a duplicated Message-ID keeps the last copy's
                // state. stateSync pairs are (seen, flagged); markSync pairs are (answered,
                // forwarded).
                val markSync = LinkedHashMap<String, Pair<Boolean, Boolean>>()
                val letters = messages.mapNotNull { m ->
                    val mid = m.getHeader("Message-ID")?.firstOrNull()?.trim().orEmpty()
                    // A letter without a Message-ID is never treated as known, so it is downloaded
                    // again each time its page is pulled.
                    if (mid.isNotBlank() && mid in known) {
                        // Reply/forward state set elsewhere still syncs back.
                        stateSync[mid] = m.isSet(Flags.Flag.SEEN) to
                            m.isSet(Flags.Flag.FLAGGED)
                        markSync[mid] = m.isSet(Flags.Flag.ANSWERED) to
                            m.isForwarded()
                        return@mapNotNull null
                    }
                    // Without a Message-ID, the message number is used instead, which changes when
                    // earlier messages are removed.
                    val uid = mid.ifBlank { "${m.messageNumber}" }
                    // Example: message 57 in INBOX with no Message-ID gets remote uid "INBOX:57";
                    // unread is the opposite of the server's SEEN flag.
                    m.pulled(path, "$path:$uid", !m.isSet(Flags.Flag.SEEN),
                        m.isSet(Flags.Flag.FLAGGED))
                }
                // Known letters appear only in the two sync maps, and new ones only in letters.
                return PullResult(folders, letters, stateSync, markSync)
            } finally {
                folder.close(false)
            }
        } finally {
            store.close()
        }
    }

    /**
     * Builds a MIME letter, sends it over its own SMTP connection, and then, for IMAP accounts
     * with a sentPath, files a copy there over a separate store connection. The InternetAddress
     * constructor throws on an address it cannot parse, so a bad recipient stops the send before
     * any connection is made.
     */
    fun send(
        context: Context,
        account: Account,
        to: List<String>,
        cc: List<String>,
        bcc: List<String>,
        subject: String,
        text: String,
        html: String?,
        sentPath: String = "",
        files: List<Pair<String, File>> = emptyList(),
        inReplyTo: String = "",
    ) {
        // This session only builds the message; openTransport below creates its own session with
        // the same settings.
        val session = transportSession(context, account)
        val message = MimeMessage(session)
        if (inReplyTo.isNotBlank()) {
            // Threads the reply under the original.
            message.setHeader("In-Reply-To", inReplyTo)
            // References gets only the one ID passed in, not the rest of the thread.
            message.setHeader("References", inReplyTo)
        }
        // The sender name falls back to the account name; the two-argument InternetAddress
        // constructor encodes a non-ASCII name for the header.
        message.setFrom(InternetAddress(account.email,
            account.fromName.ifBlank { account.name }))
        message.setRecipients(Message.RecipientType.TO,
            to.map { InternetAddress(it) as MailAddress }.toTypedArray())
        if (cc.isNotEmpty()) message.setRecipients(Message.RecipientType.CC,
            cc.map { InternetAddress(it) as MailAddress }.toTypedArray())
        if (bcc.isNotEmpty()) message.setRecipients(Message.RecipientType.BCC,
            bcc.map { InternetAddress(it) as MailAddress }.toTypedArray())
        // Setting the charset lets a non-ASCII subject be encoded into the header.
        message.setSubject(subject, "utf-8")
        // An alternative part holding text and html; absent when the letter
        // was typed in plaintext mode.
        val alternative: MimeMultipart? = html?.let { htmlBody ->
            MimeMultipart("alternative").apply {
                // Plain text goes first and html last, because in multipart/alternative the last
                // part is the preferred one.
                addBodyPart(MimeBodyPart().apply { setText(text, "utf-8") })
                addBodyPart(MimeBodyPart().apply {
                    // wrapOutgoingHtml turns a fragment into a full page and leaves a complete
                    // document as it is.
                    setContent(wrapOutgoingHtml(htmlBody),
                        "text/html; charset=utf-8")
                })
            }
        }
        // The four shapes are: plain text alone; an alternative part alone; mixed with plain text
        // then attachments; or mixed with an alternative part then attachments.
        if (files.isEmpty()) {
            if (alternative != null) message.setContent(alternative)
            else message.setText(text, "utf-8")
        } else {
            message.setContent(MimeMultipart("mixed").apply {
                addBodyPart(MimeBodyPart().apply {
                    // The body, with the alternative part nested inside mixed.
                    if (alternative != null) setContent(alternative)
                    else setText(text, "utf-8")
                })
                files.forEach { (name, file) ->
                    addBodyPart(MimeBodyPart().apply {
                        // The part's content comes from the file on disk.
                        attachFile(file)
                        // The recipient sees the given name, not the stored file's.
                        fileName = name
                        // The attachment disposition keeps the file from being shown inline by the
                        // reader.
                        disposition = Part.ATTACHMENT
                    })
                }
            })
        }
        // The date is set just before saving, so it is the time of sending and not the time of
        // composing.
        message.sentDate = Date()
        // saveChanges brings the headers, such as Content-Type and Message-ID, up to date with the
        // content; it must come after the content is set and before the send.
        message.saveChanges()
        val transport = openTransport(context, account)
        try {
            // The recipient list passed to sendMessage is taken from the TO, CC and BCC headers
            // set above.
            transport.sendMessage(message, message.allRecipients)
        } finally {
            transport.close()
        }

        // POP3 has no server folders to file into, so only IMAP accounts keep a sent copy.
        if (sentPath.isNotBlank() && account.protocol == "imap") {
            try {
                val store = openStore(context, account)
                try {
                    // SEEN is set on the local message so the copy arrives in the sent folder
                    // already marked read.
                    message.setFlag(Flags.Flag.SEEN, true)
                    store.getFolder(sentPath).appendMessages(arrayOf(message))
                } finally {
                    store.close()
                }
            } catch (_: Exception) {
                // The letter has left; failing to file a copy is not a failure to show.
            }
        }
    }

    /** Sends a read receipt (message disposition notification) to `to`. */
    fun sendReadReceipt(
        context: Context,
        account: Account,
        to: String,
        originalMessageId: String,
        originalSubject: String,
    ) {
        // The session is only used to build the receipt; sending opens its own transport below.
        val session = transportSession(context, account)
        val message = MimeMessage(session)
        message.setFrom(InternetAddress(account.email,
            account.fromName.ifBlank { account.name }))
        message.setRecipients(Message.RecipientType.TO,
            arrayOf<MailAddress>(InternetAddress(to)))
        // The subject is the original subject with a "Read: " prefix, so an empty original gives
        // just "Read: ".
        message.setSubject("Read: $originalSubject", "utf-8")
        // Threading headers are added only when the original's ID is known, in the same way as
        // send.
        if (originalMessageId.isNotBlank()) {
            message.setHeader("In-Reply-To", originalMessageId)
            message.setHeader("References", originalMessageId)
        }
        // Marks the receipt as automatically generated and a reply.
        message.setHeader("Auto-Submitted", "auto-replied")

        // The human-readable explanation is the first part of the report; the machine-readable
        // fields follow it.
        val text = MimeBodyPart().apply {
            setText("This is a read receipt for your letter \"$originalSubject\" " +
                "to ${account.email}.\n\nIt was opened on " +
                ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME) +
                ". This means the letter was displayed; it does not mean it " +
                "was read or understood.", "utf-8")
        }
        val report = MimeBodyPart().apply {
            // The notification fields, handed over as plain ASCII bytes and
            // labeled 7bit.
            val fields = buildString {
                // Every field line ends with CRLF.
                append("Reporting-UA: Quantum Connect; Quantum Connect $APP_VERSION\r\n")
                append("Final-Recipient: rfc822;${account.email}\r\n")
                // Without a known ID the Original-Message-ID field is left out rather than sent
                // empty.
                if (originalMessageId.isNotBlank())
                    append("Original-Message-ID: $originalMessageId\r\n")
                append("Disposition: manual-action/MDN-sent-automatically; " +
                    "displayed\r\n")
            }
            // The data source carries the message/disposition-notification type, so the part is
            // labeled with it.
            dataHandler = DataHandler(ByteArrayDataSource(
                fields.toByteArray(Charsets.US_ASCII), "message/disposition-notification"))
            setHeader("Content-Transfer-Encoding", "7bit")
        }
        // multipart/report with a report-type parameter, holding the text part and then the
        // notification part in that order.
        message.setContent(MimeMultipart("report; report-type=disposition-notification")
            .apply {
            addBodyPart(text)
            addBodyPart(report)
        })
        message.sentDate = Date()
        message.saveChanges()
        // Sending works the same way as send, with the transport closed in finally; no copy is
        // filed.
        val transport = openTransport(context, account)
        try {
            transport.sendMessage(message, message.allRecipients)
        } finally {
            transport.close()
        }
    }

    /** Applies queued edits to the server over one store connection. Returns
        the tasks that are finished with, including those whose folder or
        letter is no longer there. */
    fun reconcile(context: Context, account: Account,
                  tasks: List<ServerTask>): List<ServerTask> {
        // An empty task list returns without opening any connection.
        if (tasks.isEmpty()) return emptyList()
        val applied = mutableListOf<ServerTask>()
        val store = openStore(context, account)
        try {
            // Tasks are grouped by folder, so each folder is opened once for all of its tasks.
            tasks.groupBy { it.folder }.forEach { (path, group) ->
                val folder = store.getFolder(path)
                // When the folder is gone, its tasks count as finished because nothing is left to
                // change.
                if (!folder.exists()) { applied.addAll(group); return@forEach }
                // Read-write access is needed to change flags and to expunge.
                folder.open(Folder.READ_WRITE)
                val toDelete = mutableListOf<Message>()
                try {
                    for (task in group) {
                        try {
                            // Every message with that Message-ID gets the same changes, so
                            // duplicates stay in step.
                            val found = folder.search(MessageIDTerm(task.messageId))
                            // A letter that is no longer in the folder counts as finished.
                            if (found.isEmpty()) { applied.add(task); continue }
                            // A null seen or flagged value leaves that flag as it is; answered and
                            // forwarded are only ever set, never cleared.
                            task.seen?.let { folder.setFlags(found, Flags(Flags.Flag.SEEN), it) }
                            task.flagged?.let { folder.setFlags(found, Flags(Flags.Flag.FLAGGED), it) }
                            if (task.answered)
                                folder.setFlags(found, Flags(Flags.Flag.ANSWERED), true)
                            if (task.forwarded) try {
                                folder.setFlags(found, Flags(FORWARDED_KEYWORD), true)
                            } catch (_: MessagingException) {
                                // A server may refuse custom keywords.
                            }
                            when {
                                // Example: a task for INBOX with moveTo "Archive" creates Archive
                                // if needed, copies the letter there and marks the original
                                // deleted. A moveTo equal to the task's own folder is not a move,
                                // so the delete flag decides instead.
                                task.moveTo != null && task.moveTo != path -> {
                                    val dest = store.getFolder(task.moveTo)
                                    if (!dest.exists())
                                        dest.create(Folder.HOLDS_MESSAGES)
                                    // The move is a copy followed by a deleted mark and an
                                    // expunge, so a failure between steps can leave the letter in
                                    // both folders.
                                    folder.copyMessages(found, dest)
                                    folder.setFlags(found, Flags(Flags.Flag.DELETED), true)
                                    toDelete.addAll(found)
                                }
                                // Delete applies only when no move to another folder was asked
                                // for.
                                task.delete -> {
                                    folder.setFlags(found, Flags(Flags.Flag.DELETED), true)
                                    toDelete.addAll(found)
                                }
                            }
                            // Reached only when every step for this task succeeded; an error other
                            // than MessagingException escapes and ends the whole call.
                            applied.add(task)
                        } catch (e: MessagingException) {
                            // Left out of the result so it can be tried again.
                        }
                    }
                    // On IMAP only the letters marked here are expunged.
                    if (toDelete.isNotEmpty()) {
                        (folder as? IMAPFolder)?.expunge(toDelete.toTypedArray())
                            ?: folder.expunge()
                    }
                } finally {
                    // Closed without expunging, so only the expunge above removes anything.
                    if (folder.isOpen) folder.close(false)
                }
            }
        } finally {
            store.close()
        }
        // Tasks whose step threw a MessagingException are left out, so the caller keeps them for
        // the next run.
        return applied
    }

    /** Finds letters that are no longer in the folder they are expected in.
        `expected` maps a folder path to Message-IDs; the result maps each
        such Message-ID to the folder it was found in, or to null when it was
        found nowhere. Empty when nothing is missing or the account is not
        IMAP. */
    fun locate(context: Context, account: Account,
               expected: Map<String, Set<String>>,
               deadline: Long = Long.MAX_VALUE): Map<String, String?> {
        // POP3 and local accounts, or an empty map, return nothing without connecting.
        if (expected.isEmpty() || account.protocol != "imap") return emptyMap()
        val store = openStore(context, account)
        try {
            val boxes = store.defaultFolder.list("*")
                .filter { (it.type and Folder.HOLDS_MESSAGES) != 0 }
            // A set of full paths, so the check below is a lookup rather than a server call.
            val boxPaths = boxes.map { it.fullName }.toSet()
            val lost = LinkedHashSet<String>()
            // Stays true only while every search has answered and the deadline has not passed;
            // only then can a letter be reported as found nowhere.
            var proven = true
            for ((path, ids) in expected) {
                if (System.currentTimeMillis() > deadline) {
                    proven = false
                    break
                }
                // Letters whose stored home is no longer on the server at all are
                // known to be missing without asking it anything.
                if (path !in boxPaths) {
                    lost.addAll(ids)
                    continue
                }
                // A folder that cannot be searched cleanly is not evidence
                // that its letters are gone.
                val present = findIds(store, path, ids)
                if (present == null) {
                    proven = false
                    continue
                }
                // Example: expected INBOX with ids a and b; if the search finds only a, then b is
                // added to the lost set.
                lost.addAll(ids - present)
            }
            // Nothing lost means nothing to look for, so the second pass is skipped.
            if (lost.isEmpty()) return emptyMap()
            val found = LinkedHashMap<String, String?>()
            val missing = lost.toMutableSet()
            // Folders are searched in this order of roles, so a lost letter is looked for first in
            // trash, then archive, then junk.
            val rank = mapOf("trash" to 0, "archive" to 1, "junk" to 2,
                "inbox" to 3, "sent" to 4, "drafts" to 5)
            // Folders whose role has no rank, including custom ones, sort last with 99; sortedBy
            // is stable, so equal ranks keep the server's order. The original folder is searched
            // again in this pass too.
            for (box in boxes.sortedBy { rank[roleFrom(it.fullName ?: it.name)] ?: 99 }) {
                if (missing.isEmpty()) break
                if (System.currentTimeMillis() > deadline) {
                    proven = false
                    break
                }
                val path = box.fullName
                // A box that does not answer its search is not empty, it is unknown.
                findIds(store, path, missing)?.let { hits ->
                    hits.forEach { found[it] = path }
                    missing.removeAll(hits)
                } ?: run { proven = false }
            }
            // Example: if b turned up in no folder and every search answered in time, the result
            // maps b to null. If any search failed or time ran out, b is left out of the result
            // instead.
            if (proven) missing.forEach { found[it] = null }
            return found
        } finally {
            store.close()
        }
    }

    /** Which of `ids` are in the folder at `path`. Null when the folder could
        not be read or its search answer is not trusted. */
    private fun findIds(store: Store, path: String, ids: Set<String>): Set<String>? {
        // Opening is tried first; a folder that cannot be opened gives null with nothing to close.
        val folder = store.getFolder(path)
        try {
            folder.open(Folder.READ_ONLY)
        } catch (_: Exception) {
            return null
        }
        // Any Exception here is turned into null in the catch; other Throwables are thrown again
        // after the folder is closed.
        val result: Set<String>? = try {
            val found = LinkedHashSet<String>()
            when {
                // An empty folder is known to hold none of the ids, so no search is sent.
                folder.messageCount == 0 -> found
                // With more than 40 ids, one fetch of every Message-ID header is used in place of
                // large OR searches.
                ids.size > 40 -> {
                    // Many IDs: read every letter's Message-ID instead of searching.
                    val all = folder.messages
                    folder.fetch(all, FetchProfile().apply { add("Message-ID") })
                    for (m in all) {
                        val id = m.getHeader("Message-ID")?.firstOrNull()?.trim()
                        // Header values are trimmed before matching, the same way pull reads them.
                        if (id != null && id in ids) found.add(id)
                    }
                    found
                }
                else -> {
                    // One search command per chunk of IDs.
                    for (chunk in ids.chunked(40)) {
                        val terms = chunk.map { MessageIDTerm(it) as SearchTerm }.toTypedArray()
                        // A single id is searched directly, and several are joined into one
                        // OrTerm.
                        val term = if (terms.size == 1) terms[0] else OrTerm(terms)
                        val hits = folder.search(term)
                        if (hits.isEmpty()) continue
                        // When the number of hits equals the chunk size, the whole chunk is
                        // counted as present without reading the headers.
                        if (hits.size == chunk.size) {
                            found.addAll(chunk)
                            continue
                        }
                        // Otherwise the hits' Message-ID headers are read to learn which ids
                        // matched.
                        folder.fetch(hits, FetchProfile().apply { add("Message-ID") })
                        for (m in hits) {
                            val id = m.getHeader("Message-ID")?.firstOrNull()?.trim()
                            if (id != null && id in chunk) found.add(id)
                        }
                    }
                    // The search answer is kept only when searchTrusted accepts the counts, given
                    // the number of ids asked, found and messages in the folder; otherwise the
                    // folder counts as unknown.
                    if (searchTrusted(ids.size, found.size, folder.messageCount)) found else null
                }
            }
        } catch (e: Throwable) {
            // The folder is closed before giving up; if closing fails as well, null is returned
            // even when the first failure was not an Exception.
            try {
                folder.close(false)
            } catch (_: Exception) {
                return null
            }
            if (e is Exception) return null
            throw e
        }
        // A failed close turns even a good result into null.
        return try {
            folder.close(false)
            result
        } catch (_: Exception) {
            null
        }
    }

    /** Saves the letter's full original source from the server to `dest`. */
    fun fetchOriginal(context: Context, account: Account, letter: Letter, dest: File) {
        // Letters with no Message-ID cannot be found again, so this fails before connecting.
        require(letter.messageId.isNotBlank()) { "This letter has no server copy." }
        val store = openStore(context, account)
        try {
            // POP has one box, INBOX.
            val wanted = if (account.protocol == "pop3" || letter.serverFolder.isBlank()) "INBOX"
                else letter.serverFolder
            // POP3 always reads INBOX; for IMAP a blank stored folder also falls back to INBOX.
            val folder = store.getFolder(wanted)
            folder.open(Folder.READ_ONLY)
            try {
                // POP3 has no search, so at most 501 messages are read newest first, matching
                // their Message-ID headers. Example: with 1000 messages, numbers 1000 down to 500
                // are checked; with 0 messages the range is empty and the not-found error is
                // thrown.
                val message = if (account.protocol == "pop3") {
                    (folder.messageCount downTo max(1, folder.messageCount - 500))
                        .asSequence()
                        .map { folder.getMessage(it) }
                        .firstOrNull {
                            it.getHeader("Message-ID")?.firstOrNull()?.trim() ==
                                letter.messageId
                        }
                } else {
                    // For IMAP the first message with the ID in the folder is used.
                    folder.search(MessageIDTerm(letter.messageId)).firstOrNull()
                } ?: throw MessagingException("The letter is no longer on the server.")

                // The parent folder of dest is created if it does not exist yet.
                dest.parentFile?.mkdirs()
                // Writing to a ".part" file first means dest never holds a half-written letter if
                // the download fails.
                val partial = File(dest.path + ".part")
                partial.outputStream().use { message.writeTo(it) }
                // When the rename fails, the file is copied over dest and the partial file is
                // removed.
                if (!partial.renameTo(dest)) {
                    partial.copyTo(dest, overwrite = true)
                    partial.delete()
                }
            } finally {
                folder.close(false)
            }
        } finally {
            store.close()
        }
    }

    /** Downloads one letter again from its IMAP folder; null when the account
        is not IMAP, the letter has no server copy, or it is no longer there. */
    fun refetch(context: Context, account: Account, letter: Letter): PulledLetter? {
        // Any of these gaps gives null without connecting.
        if (account.protocol != "imap" || letter.messageId.isBlank() ||
            letter.serverFolder.isBlank()) return null
        val store = openStore(context, account)
        try {
            val folder = store.getFolder(letter.serverFolder)
            folder.open(Folder.READ_ONLY)
            try {
                val message = folder.search(MessageIDTerm(letter.messageId))
                    .firstOrNull() ?: return null
                // The stored uid, unread and starred values are passed in, so the letter keeps its
                // identity and state and only its content is read again.
                return message.pulled(letter.serverFolder, letter.remoteUid,
                    letter.unread, letter.starred)
            } finally {
                folder.close(false)
            }
        } finally {
            store.close()
        }
    }

    /** All header lines of a letter, fetched from the server on demand. */
    fun fetchHeaders(context: Context, account: Account, letter: Letter): String {
        require(letter.messageId.isNotBlank()) { "This letter has no server copy." }
        val store = openStore(context, account)
        try {
            val wanted = if (account.protocol == "pop3" || letter.serverFolder.isBlank()) "INBOX"
                else letter.serverFolder
            val folder = store.getFolder(wanted)
            folder.open(Folder.READ_ONLY)
            try {
                // Finds the message in the same way as fetchOriginal: a scan of the last 501
                // messages on POP3, a Message-ID search on IMAP.
                val message = if (account.protocol == "pop3") {
                    (folder.messageCount downTo max(1, folder.messageCount - 500))
                        .asSequence()
                        .map { folder.getMessage(it) }
                        .firstOrNull {
                            it.getHeader("Message-ID")?.firstOrNull()?.trim() == letter.messageId
                        }
                } else {
                    folder.search(MessageIDTerm(letter.messageId)).firstOrNull()
                } ?: throw MessagingException("The letter is no longer on the server.")
                // allHeaderLines gives each header as a raw line in the order it was received; a
                // message that is not a MimeMessage gives no lines.
                val lines = (message as? MimeMessage)?.allHeaderLines?.let {
                    Collections.list(it)
                } ?: emptyList<String>()
                // The lines are joined with newlines and passed to headerSection.
                return headerSection(lines.joinToString("\n"))
            } finally {
                folder.close(false)
            }
        } finally {
            store.close()
        }
    }

    /** Find the part again on the server and copy its bytes to a file. */
    fun fetchAttachment(
        context: Context,
        account: Account,
        letter: Letter,
        attachment: AttachmentMeta,
        dest: File,
    ) {
        require(letter.messageId.isNotBlank()) { "This letter has no server copy." }
        val store = openStore(context, account)
        try {
            val wanted = if (account.protocol == "pop3" || letter.serverFolder.isBlank()) "INBOX"
                else letter.serverFolder
            val folder = store.getFolder(wanted)
            folder.open(Folder.READ_ONLY)
            try {
                // Finds the message in the same way as fetchOriginal: a scan of the last 501
                // messages on POP3, a Message-ID search on IMAP.
                val message = if (account.protocol == "pop3") {
                    (folder.messageCount downTo max(1, folder.messageCount - 500))
                        .asSequence()
                        .map { folder.getMessage(it) }
                        .firstOrNull {
                            it.getHeader("Message-ID")?.firstOrNull()?.trim() == letter.messageId
                        }
                } else {
                    folder.search(MessageIDTerm(letter.messageId)).firstOrNull()
                } ?: throw MessagingException("The letter is no longer on the server.")
                // The stored part path is read by partAt over the server's copy, using the indices
                // collectAttachments gave out.
                val part = message.partAt(attachment.part)
                    ?: throw MessagingException("That attachment could not be found in the letter.")
                dest.parentFile?.mkdirs()
                val partial = File(dest.path + ".part")
                // Both streams are closed by use; the same write-then-rename step as fetchOriginal
                // keeps dest from ever being half-written.
                part.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
                if (!partial.renameTo(dest)) {
                    partial.copyTo(dest, overwrite = true)
                    partial.delete()
                }
            } finally {
                folder.close(false)
            }
        } finally {
            store.close()
        }
    }

    /** Creates a folder named `name` under `parentPath`, or at the top of the
        personal namespace, and returns its full path. */
    fun createFolder(
        context: Context,
        account: Account,
        name: String,
        parentPath: String?,
    ): String {
        val store = openStore(context, account)
        try {
            // With no parent given, the folder goes at the top of the
            // personal namespace.
            val namespace = try {
                // A server that cannot report namespaces is treated as having none.
                store.personalNamespaces.firstOrNull()
            } catch (_: Exception) {
                null
            }
            // A parent path given by the caller is used first, then the first personal namespace,
            // then the store's default folder.
            val parent = when {
                !parentPath.isNullOrBlank() -> store.getFolder(parentPath)
                namespace != null -> namespace
                else -> store.defaultFolder
            }
            val sep = parent.separator
            val prefix = parent.fullName.orEmpty()
            // Example: parent "INBOX" with separator '.' and name "Work" gives "INBOX.Work"; a
            // parent "INBOX." already ends in the separator and gives the same; an empty parent
            // gives "Work".
            val path = when {
                prefix.isEmpty() -> name
                prefix.endsWith(sep) -> prefix + name
                else -> prefix + sep + name
            }
            val folder = store.getFolder(path)
            // An existing folder is not an error; its path is returned as if it had been created.
            if (!folder.exists() && !folder.create(Folder.HOLDS_MESSAGES))
                throw MessagingException("The server would not create \"$name\".")
            try {
                // Subscribing is best effort; a refusal does not undo the creation.
                folder.setSubscribed(true)
            } catch (_: Exception) {
            }
            return folder.fullName
        } finally {
            store.close()
        }
    }

    /**
     * Renames the folder at path to newName under the same parent and returns the new full path.
     * It throws when the folder is gone, when the new name is taken, or when the server refuses.
     */
    fun renameFolder(
        context: Context,
        account: Account,
        path: String,
        newName: String,
    ): String {
        val store = openStore(context, account)
        try {
            val folder = store.getFolder(path)
            if (!folder.exists()) throw MessagingException("The folder is no longer on the server.")
            val sep = folder.separator
            // Example: "INBOX.Old" with separator '.' and new name "New" gives target "INBOX.New";
            // a top-level "Old" gives "New".
            val parentPrefix = if (path.contains(sep)) path.substringBeforeLast(sep) + sep else ""
            val target = store.getFolder(parentPrefix + newName)
            // An existing target is refused here before any rename is asked for.
            if (target.exists())
                throw MessagingException("A folder named \"$newName\" already exists.")
            if (!folder.renameTo(target))
                throw MessagingException("The server would not rename the folder.")
            try {
                // As in createFolder, subscribing is best effort.
                target.setSubscribed(true)
            } catch (_: Exception) {
            }
            return target.fullName
        } finally {
            store.close()
        }
    }

    /**
     * Removes the folder at path and everything under it; a folder that is already gone returns
     * quietly.
     */
    fun deleteFolder(context: Context, account: Account, path: String) {
        val store = openStore(context, account)
        try {
            val folder = store.getFolder(path)
            if (!folder.exists()) return
            try {
                // Unsubscribing first is best effort and does not stop the delete.
                folder.setSubscribed(false)
            } catch (_: Exception) {
            }
            // delete(true) also removes the folder's subfolders.
            if (!folder.delete(true))
                throw MessagingException("The server would not delete the folder.")
        } finally {
            store.close()
        }
    }

    /** The server's own words survive so the reader sees exactly what to fix,
        alongside what to do about it. */
    fun explain(err: Throwable): String {
        // The server's own message, trimmed, or empty when there is none.
        val detail = err.message?.trim().orEmpty()
        // The order of branches matters: AuthenticationFailedException and the closed-folder and
        // closed-store exceptions are also MessagingExceptions, and SSLHandshakeException is an
        // SSLException, so the specific cases must come before the general ones.
        return when (err) {
            is MicrosoftSignInException -> detail.ifBlank { "Microsoft sign-in failed." }
            is AuthenticationFailedException -> "the server refused the sign-in" +
                (if (detail.isNotBlank()) " (${detail})" else "") +
                ". Check the user name (usually the full address), the password" +
                " (Gmail, Yahoo, iCloud and AOL need an app password), and the authentication type."
            is SSLPeerUnverifiedException ->
                "the server's certificate is for a different name than the server you typed. " +
                "Check the server name, or see the connection log for the names it is valid for."
            is CertPathValidatorException,
            is CertificateException ->
                "the server's certificate is not trusted by Android (self-signed, expired, " +
                "or missing an intermediate certificate). Turn on Accept self-signed " +
                "certificate only if you trust this server."
            is SSLHandshakeException,
            is SSLException -> {
                // A TLS failure caused by a certificate problem is explained as that certificate
                // problem.
                if (err.cause is CertificateException ||
                    err.cause is CertPathValidatorException)
                    explain(err.cause!!)
                else
                    "the secure connection failed. Try the other security type with " +
                    "its port (SSL/TLS 993/995/465, STARTTLS 143/110/587), or turn on Accept " +
                    "self-signed certificate."
            }
            is UnknownHostException ->
                "the server name couldn't be looked up. Check the spelling; if this " +
                "account worked before, the phone's connection probably wasn't ready " +
                "yet. Pull down to try again."
            is SocketTimeoutException, is ConnectException ->
                "no answer on that port. Check the port number and security type."
            // A folder or store closed by the server is a dropped connection,
            // not a fault in the account.
            is FolderClosedException, is StoreClosedException ->
                "the server closed the connection partway through (it may be slow or " +
                "busy). It is tried again automatically; pull down to try now."
            is MessagingException -> {
                // NetworkState.isDropped decides whether this MessagingException counts as a
                // dropped connection.
                if (NetworkState.isDropped(err) &&
                    err !is AuthenticationFailedException)
                    "the server dropped the connection (it may be slow or busy, or " +
                    "the network blinked). It is tried again automatically; pull down " +
                    "to try now."
                else {
                    // JavaMail often wraps the real cause. Example: a MessagingException whose
                    // next exception is an UnknownHostException is explained as a name lookup
                    // failure.
                    val inner = err.nextException ?: err.cause
                    // The identity check stops an exception that names itself as its cause from
                    // recursing forever.
                    if (inner != null && inner !== err) explain(inner)
                    else if ("No authentication mechanisms supported" in detail ||
                        "mechanism" in detail.lowercase())
                        "the server does not offer this authentication type. " +
                        "Try Normal password."
                    else detail.ifBlank { "the server said no" }
                }
            }
            else -> detail.ifBlank { err.javaClass.simpleName }
        }
    }

    /**
     * These items are fetched in one batch for a page, so pulled and the sync maps read them from
     * that batch; the receipt header is needed for receiptTo.
     */
    private fun headerProfile() = FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE)
        add(FetchProfile.Item.FLAGS)
        add("Message-ID")
        add("Disposition-Notification-To")
    }

    /**
     * Example: IMAP with "ssl" gives "imaps", and with "starttls" or "none" gives "imap"; POP3
     * with "ssl" gives "pop3s", and otherwise "pop3".
     */
    private fun incomingProtocol(account: Account): String {
        val implicit = account.incomingSecurity == "ssl"
        return when {
            account.protocol != "pop3" -> if (implicit) "imaps" else "imap"
            implicit -> "pop3s"
            else -> "pop3"
        }
    }

    /**
     * The protocol name chosen here is also the key prefix for every property that configure
     * writes, so the two must agree.
     */
    private fun openStore(context: Context, account: Account, watch: Boolean = false): Store {
        val protocol = incomingProtocol(account)
        val props = Properties().apply {
            this["mail.store.protocol"] = protocol
        }
        configure(context, props, protocol, account.incomingHost,
            account.incomingPort, account.incomingSecurity,
            account.incomingAuth, account, account.incomingAuthVariant)
        // A watch store waits longer for the server before timing out, and
        // its conversation is not traced.
        if (watch) {
            // WATCH_READ_TIMEOUT_MS is 8 minutes, set after configure so it replaces the usual
            // 60-second read timeout.
            props["mail.$protocol.timeout"] = WATCH_READ_TIMEOUT_MS.toString()
        }
        // getInstance makes a new session from these properties; the shared default session is not
        // used.
        val session = Session.getInstance(props)
        if (!watch) {
            // Only normal stores send their protocol trace to the connection log.
            traceTo(context, account, session, if (account.protocol == "pop3") "POP3" else "IMAP")
        }
        val store = session.getStore(protocol)
        // As in describeSettings, a blank user name means the email address.
        val username = account.username.ifBlank { account.email }
        // Microsoft accounts sign in with an access token in place of the password.
        val secret = if (account.oauthProvider == "microsoft")
            MicrosoftAuth.accessToken(context, account) else account.password
        // Signs in before returning, so callers always receive a connected store.
        store.connect(account.incomingHost, account.incomingPort, username, secret)
        return store
    }

    /** A store opened with the longer read timeout used for watching a mailbox. */
    fun openWatchStore(context: Context, account: Account): Store = openStore(context, account, watch = true)

    /**
     * Builds the SMTP session used both for composing a letter and for opening the transport.
     */
    private fun transportSession(context: Context, account: Account): Session {
        val props = Properties().apply {
            this["mail.transport.protocol"] = "smtp"
        }
        configure(context, props, "smtp", account.outgoingHost,
            account.outgoingPort, account.outgoingSecurity,
            account.outgoingAuth, account, account.outgoingAuthVariant)
        // Set after configure, so SMTP authentication is asked for exactly when an auth type other
        // than "none" is chosen.
        props["mail.smtp.auth"] = (account.outgoingAuth != "none").toString()
        return Session.getInstance(props).also {
            traceTo(context, account, it, "SMTP")
        }
    }

    private fun openTransport(context: Context, account: Account): Transport {
        // Each call builds a new session with tracing on, so every connection's conversation is
        // written to the log.
        val transport = transportSession(context, account).getTransport("smtp")
        if (account.outgoingAuth == "none") {
            // Without authentication the connection is made with no user name or password.
            transport.connect(account.outgoingHost, account.outgoingPort, null, null)
        } else {
            // The SMTP user falls back to the incoming user name, then to the email address.
            val username = account.outgoingUsername.ifBlank {
                account.username.ifBlank { account.email }
            }
            // A separate SMTP password is used when set, and otherwise the incoming password;
            // OAuth accounts use an access token instead.
            val secret = if (account.oauthProvider == "microsoft")
                MicrosoftAuth.accessToken(context, account)
            else account.outgoingPassword.ifBlank { account.password }
            transport.connect(account.outgoingHost, account.outgoingPort, username, secret)
        }
        return transport
    }

    /** Sends JavaMail's protocol trace for this session to the connection log. */
    private fun traceTo(
        context: Context,
        account: Account,
        session: Session,
        kind: String,
    ) {
        // The stream is set before debug is turned on, so the trace goes to the log from the start
        // of the session.
        session.debugOut = ConnectionLog.stream(context, account, kind)
        session.debug = true
    }

    private fun configure(
        context: Context,
        props: Properties,
        protocol: String,
        host: String,
        port: Int,
        security: String,
        authType: String,
        account: Account,
        authVariant: String = "",
    ) {
        // Example: protocol "imaps" gives keys such as "mail.imaps.host" and "mail.imaps.port".
        val key = "mail.$protocol"
        props["$key.host"] = host
        props["$key.port"] = port.toString()
        // Without explicit timeouts a dead server can keep a connection
        // waiting indefinitely.
        props["$key.connectiontimeout"] = "30000"
        props["$key.timeout"] = "60000"
        props["$key.writetimeout"] = "60000"
        // "ssl" means TLS from the first byte, and "starttls" means an upgrade after connecting;
        // "none" turns both off.
        props["$key.ssl.enable"] = (security == "ssl").toString()
        props["$key.starttls.enable"] = (security == "starttls").toString()
        // With STARTTLS required, a server that does not offer the upgrade fails instead of
        // carrying on in plain text.
        props["$key.starttls.required"] = (security == "starttls").toString()
        // Keeps sign-in exchanges out of the protocol trace.
        props["mail.debug.auth"] = "false"

        // The library's own host name check is off; VerifyingSocketFactory
        // below does the checking when certificates are not accepted blindly.
        props["$key.ssl.checkserveridentity"] = "false"
        // Accept self-signed certificate: any server certificate is trusted.
        if (account.allowBadCert) {
            // Trust "*" accepts any certificate; no host name checking is added in this case.
            props["$key.ssl.trust"] = "*"
        } else if (security != "none") {
            // The platform's default factory, wrapped so the certificate is
            // also checked against the host name.
            props["$key.ssl.socketFactory"] = VerifyingSocketFactory(
                SSLSocketFactory.getDefault() as SSLSocketFactory, true)
            // No fallback to a plain socket factory.
            props["$key.ssl.socketFactory.fallback"] = "false"
        }
        // Only the mechanism settings change between auth types; a type with no case of its own,
        // such as "password" or "cert", is handled by the variant branch.
        when (authType) {
            "none" -> Unit
            "oauth2" -> {
                // OAuth allows only XOAUTH2, with LOGIN and PLAIN turned off.
                props["$key.auth.mechanisms"] = "XOAUTH2"
                props["$key.auth.xoauth2.disable"] = "false"
                props["$key.auth.login.disable"] = "true"
                props["$key.auth.plain.disable"] = "true"
            }
            "encrypted" -> {
                // No mechanism that sends the password in cleartext.
                props["$key.auth.mechanisms"] = "DIGEST-MD5 NTLM"
                props["$key.auth.login.disable"] = "true"
                props["$key.auth.plain.disable"] = "true"
                // POP3 servers may offer APOP instead.
                if (protocol.startsWith("pop3")) props["$key.apop.enable"] = "true"
            }
            else -> when (authVariant) {
                // AUTH LOGIN only.
                "login" -> {
                    // Only LOGIN is listed, and PLAIN is turned off as well.
                    props["$key.auth.mechanisms"] = "LOGIN"
                    props["$key.auth.plain.disable"] = "true"
                }
                // No SASL mechanism: the plain LOGIN command (IMAP) or
                // USER / PASS (POP3).
                "command" -> {
                    props["$key.auth.plain.disable"] = "true"
                    props["$key.auth.login.disable"] = "true"
                    props["$key.auth.ntlm.disable"] = "true"
                    // An empty list leaves no SASL mechanism to try.
                    props["$key.auth.mechanisms"] = ""
                }
                else -> props["$key.auth.mechanisms"] = "PLAIN LOGIN"
            }
        }
        // A client certificate is only offered over TLS and only when an alias is chosen; in that
        // case this factory replaces the one set above.
        if (authType == "cert" && security != "none" && account.clientCertAlias.isNotBlank()) {
            val factory = MailSSLSocketFactory()
            factory.setKeyManagers(
                *arrayOf<KeyManager>(KeyChainKeyManager(context.applicationContext,
                    account.clientCertAlias)))
            if (account.allowBadCert) {
                // Accept self-signed certificate applies to the client
                // certificate path too.
                factory.setTrustAllHosts(true)
            }
            // With bad certificates allowed, the factory is used bare; otherwise it is wrapped in
            // VerifyingSocketFactory, as the default factory is above.
            props["$key.ssl.socketFactory"] = if (account.allowBadCert) factory else
                VerifyingSocketFactory(factory, true)
            props["$key.ssl.socketFactory.fallback"] = "false"
        }
    }

    /**
     * The POP3 version of the paging in pull, over the single INBOX.
     */
    private fun pullPop(store: Store, limit: Int, skip: Int, known: Set<String>): List<PulledLetter> {
        val folder = store.getFolder("INBOX")
        folder.open(Folder.READ_ONLY)
        try {
            // POP has one box, newest at the end; `skip` (messages already
            // loaded) moves the page back past them.
            val end = folder.messageCount - skip
            if (end <= 0) return emptyList()
            val start = max(1, end - limit + 1)
            val messages = folder.getMessages(start, end)
            folder.fetch(messages, headerProfile())
            // Known letters are simply dropped, because POP3 keeps no flags to sync.
            return messages.mapNotNull { m ->
                val mid = m.getHeader("Message-ID")?.firstOrNull()?.trim().orEmpty()
                if (mid.isNotBlank() && mid in known) return@mapNotNull null
                // Without a Message-ID, the uid combines the message number and subject; the
                // subject may be null, and the uid then ends in "null".
                val uid = mid.ifBlank { "${m.messageNumber}:${m.subject}" }
                // Example: message 57 with no ID and the subject "Hello" gets "pop:57:Hello". POP3
                // gives no flags, so letters always arrive unread and not starred.
                m.pulled("INBOX", "pop:$uid", true, false)
            }
        } finally {
            folder.close(false)
        }
    }
}

/**
 * The IMAP keyword used to mark a letter as forwarded; isForwarded compares it without regard to
 * case.
 */
const val FORWARDED_KEYWORD = "\$Forwarded"
/**
 * The most characters of html kept for one letter; longer pages are cut off.
 */
private const val MAX_HTML = 600000
/**
 * The largest inline image, in bytes, that is embedded in a body.
 */
private const val MAX_INLINE_IMAGE = 3000000
/**
 * The total bytes of inline images embedded for one letter.
 */
private const val MAX_INLINE_TOTAL = 8000000

/**
 * The first matching word wins, so order matters. Example: "Inbox/Spam" gives "inbox" and "Deleted
 * Sent" gives "sent"; a name matching none of them gives "custom".
 */
fun roleFrom(name: String): String {
    val lower = name.lowercase()
    return when {
        lower.contains("inbox") -> "inbox"
        lower.contains("sent") -> "sent"
        lower.contains("draft") -> "drafts"
        lower.contains("junk") || lower.contains("spam") -> "junk"
        lower.contains("trash") || lower.contains("deleted") -> "trash"
        lower.contains("archive") -> "archive"
        else -> "custom"
    }
}

/**
 * Example: a quoted name followed by an address in angle brackets gives that name, with quotes
 * removed, and the bracketed address; text without angle brackets is kept whole as the address
 * with an empty name.
 */
private fun parseOne(raw: String): Address {
    val match = Regex("""^\s*(?:"?([^"<>]*)"?\s*)?<([^<>]+)>\s*$""").find(raw.trim())
    return if (match != null) Address(match.groupValues[1].trim().trim('"'), match.groupValues[2].trim())
    else Address("", raw.trim())
}

/**
 * Turns a server message into a PulledLetter, with path as its mailbox and uid as its remote uid;
 * unread and starred come from the caller rather than from the message.
 */
fun Message.pulled(path: String, uid: String, unread: Boolean, starred: Boolean): PulledLetter {
    val fromRaw = from?.firstOrNull()?.toString() ?: ""

    // Attachment paths index into the structure of the message the body was
    // read from, so remember which object that was.
    var contentMessage: Part = this
    // First try: the body as the message itself gives it.
    var body = bodyOf()

    // When the body looks under-read (multipart declared, or no text found),
    // re-parse a copy of the message.
    val declaredType = getHeader("Content-Type")?.firstOrNull() ?: ""
    // Only non-html results of a MimeMessage are retried, and only when a multipart was declared
    // or no text was found.
    if (body.format != "html" && this is MimeMessage &&
        (declaredType.contains("multipart", true) || body.text.isBlank())) {
        try {
            // The copy constructor parses the message again from its bytes, which can find parts
            // that the first read missed.
            val fresh = MimeMessage(this)
            val again = fresh.bodyOf()
            // The copy's body is kept only when it is html or has more text; contentMessage is
            // switched with it so attachment paths follow the same tree.
            if (again.format == "html" || again.text.length > body.text.length) {
                body = again
                contentMessage = fresh
            }
        } catch (_: Exception) { }

        // Still no HTML — scan the raw source for an html body.
        if (body.format != "html") {
            try {
                val out = ByteArrayOutputStream()
                writeTo(out)
                // ISO-8859-1 maps each byte to one character, so the raw source can be scanned
                // without a decoding error.
                val raw = out.toString(Charsets.ISO_8859_1.name())
                htmlFromSource(raw)?.let { page ->
                    val cap = if (page.length > MAX_HTML) page.take(MAX_HTML) else page
                    // Existing plain text is kept, and otherwise text is made from the html.
                    val text = body.text.ifBlank { null } ?: htmlToText(cap)
                    body = Body(text, cap, "html")
                }
            } catch (_: Exception) { }
        }
    }

    val toAll = getRecipients(Message.RecipientType.TO)?.map { parseOne(decodeHeader(it.toString())) } ?: emptyList()
    val ccAll = getRecipients(Message.RecipientType.CC)?.map { parseOne(decodeHeader(it.toString())) } ?: emptyList()
    // Names are decoded before parsing, so encoded words become readable text. Text is cut to
    // 60000 characters. The date is the sent date, then the received date, then the current time,
    // as an ISO instant. A missing Message-ID becomes an empty string.
    return PulledLetter(
        remoteUid = uid,
        mailbox = path,
        from = parseOne(decodeHeader(fromRaw)),
        to = toAll,
        cc = ccAll,
        subject = subject ?: "(no subject)",
        text = body.text.take(60000),
        date = (sentDate ?: receivedDate)?.toInstant()?.toString() ?: Instant.now().toString(),
        starred = starred,
        unread = unread,
        attachments = attachmentsOf(contentMessage),
        format = body.format,
        html = body.html,
        messageId = getHeader("Message-ID")?.firstOrNull()?.trim() ?: "",
        receiptTo = getHeader("Disposition-Notification-To")?.firstOrNull()
            ?.let { parseOne(decodeHeader(it)).email.trim() } ?: "",
        answered = isSet(Flags.Flag.ANSWERED),
        forwarded = isForwarded()
    )
}

/** Whether the message carries the forwarded keyword among its user flags. */
fun Message.isForwarded(): Boolean =
    try {
        // Any error while reading flags counts as not forwarded.
        flags.userFlags.any { it.equals(FORWARDED_KEYWORD, true) }
    } catch (_: Exception) {
        false
    }

private fun decodeHeader(raw: String): String =
    try {
        // Decodes encoded words in a header value; an undecodable value is kept as it arrived.
        MimeUtility.decodeText(raw)
    } catch (_: Exception) {
        raw
    }

/**
 * Picks the body of a message: the first html part, else the first enriched
 * text part, else the first plain text part. Inline cid images are embedded
 * as data uris.
 */
private fun Part.bodyOf(): Body {
    // The first part found of each kind is kept; later parts of the same kind are ignored.
    var plain: String? = null
    var html: String? = null
    var richText: String? = null
    val inlines = mutableMapOf<String, String>()
    // Shared by every image in the walk, so the total embedded stays under MAX_INLINE_TOTAL.
    var inlineBudget = MAX_INLINE_TOTAL
    fun read(part: Part): String? =
        try {
            // Content that cannot be read counts as missing, so the walk goes on.
            part.content?.toString()
        } catch (_: Exception) {
            null
        }
    fun walk(part: Part, depth: Int) {
        // Nesting deeper than 12 levels is not read.
        if (depth > 12) return
        try {
            val attached = part.disposition.equals("attachment", true)
            when {
                part.isMimeType("multipart/*") -> {
                    // A multipart whose content is not a Multipart is skipped.
                    val multipart = part.content as? Multipart ?: return
                    for (index in 0 until multipart.count) {
                        walk(multipart.getBodyPart(index), depth + 1)
                    }
                }
                // Embedded letters are not searched for a body.
                part.isMimeType("message/rfc822") -> Unit
                // Images are checked before the attachment test, so an image with a Content-ID is
                // embedded whatever its disposition.
                part.isMimeType("image/*") -> {
                    val id = (part as? MimePart)?.contentID?.trim()?.removePrefix("<")?.removeSuffix(">")
                    if (!id.isNullOrBlank() && inlineBudget > 0) {
                        // The image is read in full before its size is checked.
                        val bytes = part.inputStream.use { it.readBytes() }
                        // Example: images of 3000000, 3000000 and 2500000 bytes. The first two
                        // leave a budget of 2000000, so the third is not embedded.
                        if (bytes.size <= MAX_INLINE_IMAGE && bytes.size <= inlineBudget) {
                            inlineBudget -= bytes.size
                            // Without a content type, image/png is assumed.
                            val mime = part.contentType?.substringBefore(";")?.trim()?.lowercase()
                                ?: "image/png"
                            val encoded = Base64.getEncoder().encodeToString(bytes)
                            inlines[id] = "data:$mime;base64,$encoded"
                        }
                    }
                }
                // Parts marked as attachments are never used as the body.
                attached -> Unit
                part.isMimeType("text/html") -> { if (html == null) html = read(part) }
                part.isMimeType("text/enriched") || part.isMimeType("text/richtext") -> {
                    if (richText == null) richText = read(part)
                }
                part.isMimeType("text/plain") -> { if (plain == null) plain = read(part) }
                else -> Unit
            }
        } catch (_: Exception) {
            // One bad part must not lose the whole message.
        }
    }
    walk(this, 0)
    // Html wins over rich and plain text; it is cut to MAX_HTML before cid links are replaced, so
    // links past the cut stay as they are.
    html?.let { raw ->
        var page = if (raw.length > MAX_HTML) raw.take(MAX_HTML) else raw
        for ((cid, dataUri) in inlines) {
            // Every "cid:" link to a kept image becomes its data uri, matched without regard to
            // case.
            page = page.replace("cid:$cid", dataUri, ignoreCase = true)
        }
        // Plain text is kept when it has content, and otherwise text is made from the html.
        val text = plain?.takeIf { it.isNotBlank() } ?: htmlToText(page)
        return Body(text, page, "html")
    }
    // Enriched or rich text is converted to html and labeled "rich".
    richText?.let {
        val page = enrichedToHtml(it)
        val text = plain?.takeIf { body -> body.isNotBlank() } ?: htmlToText(page)
        return Body(text, page, "rich")
    }
    // With no text part at all, the body is empty text.
    return Body(plain ?: "", "", "text")
}

/** Wraps an html fragment in a full page with default fonts. */
fun wrapOutgoingHtml(fragment: String): String =
    if (fragment.contains("<html", ignoreCase = true)) fragment
    else "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
        "content=\"width=device-width, initial-scale=1\"></head>" +
        "<body style=\"font-family:Arial,Helvetica,sans-serif;font-size:15px;line-height:1.45;\">$fragment</body></html>"

private fun attachmentsOf(message: Part): List<AttachmentMeta> {
    val out = mutableListOf<AttachmentMeta>()
    // Any error while walking gives an empty list, never a partial one.
    return try {
        collectAttachments(out, message, "", 0)
        // At most 50 attachments are listed.
        out.take(50)
    } catch (_: Exception) {
        emptyList()
    }
}

/** Walks the part tree with index paths. Parts marked as attachments, named
 *  parts, embedded messages, sounds and videos are listed; inline cid images
 *  and unnamed parts are not. */
private fun collectAttachments(out: MutableList<AttachmentMeta>, part: Part, path: String, depth: Int) {
    // Uses the same depth limit as bodyOf.
    if (depth > 12) return
    if (part.isMimeType("multipart/*")) {
        val multipart = part.content as? Multipart ?: return
        for (index in 0 until multipart.count) {
            // Paths are zero-based indices joined by '/'. Example: mixed holding an alternative
            // part and then a file gives the file path "1", and gives the alternative's parts
            // "0/0" and "0/1".
            collectAttachments(out, multipart.getBodyPart(index), if (path.isEmpty()) "$index" else "$path/$index", depth + 1)
        }
        return
    }
    // A whole message that is not multipart is never listed.
    if (path.isEmpty()) return // a plain single-part message is not an attachment
    val disposition = part.disposition?.lowercase()
    val rawName = part.fileName?.let { decodeHeader(it) }
    val contentId = (part as? MimePart)?.contentID
    // An image with a Content-ID counts as inline unless it is marked as an attachment; bodyOf
    // embeds these.
    val isInlineImage = part.isMimeType("image/*") && !contentId.isNullOrBlank() && disposition != "attachment"
    val media = part.isMimeType("audio/*") || part.isMimeType("video/*")
    // A part is listed when it is marked as an attachment, has a name, is an embedded letter, or
    // is sound or video.
    val notable = disposition == "attachment" || (!rawName.isNullOrBlank() && !isInlineImage) ||
        part.isMimeType("message/rfc822") || media
    if (!notable || isInlineImage) return
    val type = part.contentType?.substringBefore(";")?.trim()?.lowercase() ?: "application/octet-stream"
    val name = rawName?.takeIf { it.isNotBlank() }
        ?: when {
            type == "message/rfc822" -> "attached-letter.eml"
            // Example: an unnamed audio/x-wav part is named "sound.wav", with the "x-" prefix
            // removed.
            type.startsWith("audio/") -> "sound." + type.substringAfter('/').substringBefore(';').removePrefix("x-").ifBlank { "audio" }
            type.startsWith("video/") -> "video." + type.substringAfter('/').substringBefore(';').removePrefix("x-").ifBlank { "video" }
            else -> "attachment"
        }
    // An unknown size, which JavaMail gives as -1, becomes 0.
    val size = part.size.coerceAtLeast(0)
    out.add(AttachmentMeta(name = name, size = size, type = type, part = path))
}

/** Walks the same tree, same indices — so part "0/2/1" still means what it
 *  meant when the metadata was handed out. */
fun Part.partAt(path: String): Part? {
    // A blank path would mean the whole message, which is never listed, so it gives null.
    if (path.isBlank()) return null
    var current: Part = this
    // Reads the indices collectAttachments wrote. Example: "0/2/1" means part 1 of part 2 of part
    // 0.
    for (step in path.split('/')) {
        val index = step.toIntOrNull() ?: return null
        val multipart = current.content as? Multipart ?: return null
        // A step that is not a number, a part that is not a multipart, or an index out of range
        // gives null instead of throwing.
        if (index !in 0 until multipart.count) return null
        current = multipart.getBodyPart(index)
    }
    return current
}
