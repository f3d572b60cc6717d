package com.dordatro.quantumconnect

import android.content.Context
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.mail.MessagingException

/**
 * A per-account connection/activity log. It records connect/sync/send steps
 * and any errors, in plain English next to the coded name.
 *
 * Each account has its own file, so "clear" in one account leaves every other
 * account's history alone. Files live in the app cache.
 *
 * NEVER WRITE SECRETS HERE. Passwords and OAuth tokens go through [redact].
 */
object ConnectionLog {
    private val lock = Any()
    /**
     * The size check runs only in [begin], so one long section can push the file past this size
     * until the next section starts.
     */
    private const val MAX_FILE = 400_000L      // trim threshold (bytes)
    /**
     * Counted in characters, not bytes. Trimming keeps the last 200,000 characters of the text.
     */
    private const val KEEP_AFTER_TRIM = 200_000
    private const val MAX_LINE = 400
    private const val MAX_TRACE_LINES = 600
    /**
     * SimpleDateFormat isn't thread-safe. Both formatters are used only inside synchronized(lock).
     */
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val day = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val BASE64_LINE = Regex("^[A-Za-z0-9+/=]{12,}$")

    fun file(context: Context, accountId: String): File {
        val dir = context.applicationContext.cacheDir.resolve("logs")
        val safe = accountId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return dir.resolve("$safe.log")
    }

    fun read(context: Context, accountId: String): String =
        file(context, accountId).takeIf { it.exists() }?.readText().orEmpty()

    fun clear(context: Context, accountId: String) {
        file(context, accountId).delete()
    }

    /** Start a named section ("Connect", "Check mail", "Send"). */
    fun begin(context: Context, account: Account, title: String) {
        synchronized(lock) {
            val f = file(context, account.id)
            f.parentFile?.mkdirs()
            if (f.exists() && f.length() > MAX_FILE) {
                f.writeText("… older entries removed …\n" + f.readText().takeLast(KEEP_AFTER_TRIM))
            }
            f.appendText("\n===== ${day.format(Date())}  $title  (${account.name}) =====\n")
        }
    }

    /** One line, timestamped. */
    fun line(context: Context, account: Account, text: String) {
        // Redact before truncating, so cutting the line can't leave part of a secret behind
        // unredacted.
        var s = redact(account, text)
        if (s.length > MAX_LINE) s = s.take(MAX_LINE) + " …"
        synchronized(lock) {
            val f = file(context, account.id)
            f.parentFile?.mkdirs()
            f.appendText(clock.format(Date()) + "  " + s + "\n")
        }
    }

    /** An error, with every level of the exception chain and any MessagingException nextException. */
    fun failure(context: Context, account: Account, what: String, err: Throwable) {
        line(context, account, "✗ $what failed: ${MailBridge.explain(err)}")
        var cause: Throwable? = err
        var depth = 0
        val seen = HashSet<Throwable>()
        // At most 8 levels. The seen set stops a chain that loops back on itself.
        while (cause != null && depth < 8 && seen.add(cause)) {
            line(context, account, "    ${cause.javaClass.name}: ${cause.message ?: ""}")
            // When a MessagingException has a nextException, the walk follows it instead of cause.
            if (cause is MessagingException && cause.nextException != null) {
                cause = cause.nextException
            } else {
                cause = cause.cause
            }
            depth++
        }
    }

    /**
     * A [PrintStream] that copies a socket conversation into the log as
     * `<tag>  <line>`, capped at [MAX_TRACE_LINES] lines.
     */
    fun stream(context: Context, account: Account, tag: String): PrintStream {
        var lines = 0
        val sink = object : OutputStream() {
            private val buf = StringBuilder()
            override fun write(b: Int) {
                when (b) {
                    '\n'.code -> flushLine()
                    '\r'.code -> Unit
                    else -> buf.append(b.toChar())
                }
            }
            override fun write(b: ByteArray, off: Int, len: Int) {
                val chunk = String(b, off, len, Charsets.UTF_8)
                for (c in chunk) {
                    when (c) {
                        '\n' -> flushLine()
                        '\r' -> Unit
                        else -> buf.append(c)
                    }
                }
            }
            // A line with no trailing newline stays in buf and is never written.
            override fun flush() {}
            private fun flushLine() {
                val s = buf.toString()
                buf.clear()
                lines++
                when {
                    lines < MAX_TRACE_LINES -> line(context, account, "$tag  $s")
                    lines == MAX_TRACE_LINES -> line(context, account, "$tag  … (rest of this conversation not kept)")
                }
            }
        }
        return PrintStream(sink, true, "UTF-8")
    }

    /** Remove secrets and hide long encoded blobs from a line before it is written. */
    fun redact(account: Account, raw: String): String {
        var s = raw
        val secrets = listOf(
            account.password,
            account.outgoingPassword,
            account.oauthRefresh,
            MicrosoftTokens.cached(account.id).orEmpty(),
        ).filter { it.length >= 3 }
        for (secret in secrets) {
            s = s.replace(secret, "•••")
            // SASL initial responses carry the secret base64-wrapped; redact those forms too.
            val user = account.username.ifBlank { account.email }
            // Bare base64, SASL PLAIN with an empty or a repeated authorization id, and the
            // XOAUTH2 bearer string.
            listOf(
                b64(secret),
                b64("\u0000$user\u0000$secret"),
                b64("$user\u0000$user\u0000$secret"),
                b64("user=$user\u0001auth=Bearer $secret\u0001\u0001"),
            ).forEach { form -> if (form.length >= 4) s = s.replace(form, "•••") }
        }
        // Drops the "<tag>  " prefix added by [stream]. A line without a double space is used
        // whole.
        val trimmed = s.substringAfter("  ").trim()
        // Server replies (SMTP codes, IMAP untagged or tagged status, POP3 +OK/-ERR, a "+"
        // continuation) skip the command masking so their text stays readable.
        val isServerBanner = Regex("^(\\d{3}[ -]|\\* |\\+OK|-ERR|\\+ ?$)").containsMatchIn(trimmed) ||
            Regex("^A\\d+ (OK|NO|BAD)\\b").containsMatchIn(trimmed)
        if (!isServerBanner) {
            // A client command that carries a secret (LOGIN / AUTH / PASS / APOP)
            // keeps the command word, so the log still shows the exchange.
            s = Regex("(?i)(\\bA\\d+\\s+LOGIN\\s+\\S+\\s+).*$").replace(s, "\$1•••")
            s = Regex("(?i)^(.*\\bAUTH(?:ENTICATE)?\\s+(?:PLAIN|LOGIN|XOAUTH2|CRAM-MD5|DIGEST-MD5|NTLM)\\s+)\\S+")
                .replace(s, "\$1•••")
            s = Regex("(?i)^(\\S*\\s*PASS\\s+).*$").replace(s, "\$1•••")
            s = Regex("(?i)^(\\S*\\s*APOP\\s+\\S+\\s+).*$").replace(s, "\$1•••")
        }
        // A bare base64 blob is hidden.
        if (BASE64_LINE.matches(trimmed)) s = s.replace(trimmed, "[hidden]")
        return s
    }

    private fun b64(s: String): String =
        Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))
}
