package com.dordatro.quantumconnect

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import javax.mail.AuthenticationFailedException
import javax.mail.MessagingException
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * How mail checks behave on a mobile, changing network.
 *
 *   - [online] asks Android whether there is any internet at all, and [awaitOnline]
 *     waits for it rather than reporting a failure the moment signal thins out.
 *   - [withRetry] runs a mail operation, and when it fails in a way that clearly
 *     means "the line dropped" (not "the password is wrong"), waits and runs it
 *     again.
 *   - [accountLock] makes sure two checks of the same account never run at once.
 */
object NetworkState {

    /** Waits before each retry. */
    private val BACKOFF_MS = longArrayOf(2_000L, 5_000L, 10_000L)

    /** One mutex per account id, so checks of different accounts still run in parallel. */
    private val accountLocks = ConcurrentHashMap<String, Mutex>()

    /** True when Android believes there is a usable internet connection right now. */
    fun online(context: Context): Boolean {
        // Without a ConnectivityManager the phone is treated as online, so checks are never
        // blocked waiting for a status that can't be read.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // VALIDATED means Android has confirmed that the connection actually reaches the internet,
        // not just that a link exists.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Waits up to [timeoutMs] for the phone to come back online, polling every half
     * second. Returns true if it did.
     */
    suspend fun awaitOnline(context: Context, timeoutMs: Long = 20_000L): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!online(context)) {
            if (System.currentTimeMillis() >= deadline) return false
            delay(500L)
        }
        return true
    }

    /** Messages that mean the *connection* died, as opposed to the credentials failing. */
    private val DROPPED = listOf(
        "Connection reset", "connection abort", "Read timed out", "timed out", "Broken pipe",
        "SocketException", "SocketTimeoutException", "EOFException", "Connection closed",
        "Connection refused", "Network is unreachable",
        "* BYE Jakarta Mail Exception"
    )

    /**
     * True when the failure was the connection dropping/being unreachable, which is
     * worth retrying. Walks up to 8 links of the cause chain, matching closed-folder,
     * closed-store and IMAP connection exceptions by class name and the rest by
     * message text.
     */
    fun isDropped(err: Throwable): Boolean {
        // A MessagingException keeps its underlying error in nextException, so that is followed
        // before cause. take(8) keeps a looping chain from running forever.
        generateSequence(err) { (it as? MessagingException)?.nextException ?: it.cause }.take(8).forEach { t ->
            val name = t.javaClass.name
            if (name.endsWith("FolderClosedException") ||
                name.endsWith("StoreClosedException") ||
                name.endsWith("iap.ConnectionException")
            ) return true
            val msg = t.message.orEmpty()
            if (DROPPED.any { msg.contains(it, ignoreCase = true) }) return true
        }
        return false
    }

    /**
     * True when the error is a temporary network/transport problem worth retrying:
     * DNS wobble, a reset or refused connection, a socket timeout, or an SSL read
     * that broke off. False for a failed login.
     */
    fun isTransient(err: Throwable): Boolean {
        // A failed login is permanent: never retry it.
        if (err is AuthenticationFailedException) return false
        if (isDropped(err)) return true
        generateSequence(err) { (it as? MessagingException)?.nextException ?: it.cause }.take(8).forEach { t ->
            if (
                t is UnknownHostException || t is ConnectException || t is NoRouteToHostException ||
                t is SocketTimeoutException || t is InterruptedIOException
            ) return true
            // An SSLException counts only when its message points to a broken stream. Other SSL
            // failures are not retried on that basis.
            if (t is SSLException) {
                val msg = t.message.orEmpty()
                if (msg.contains("reset", true) || msg.contains("closed", true) ||
                    msg.contains("EOF", true) || msg.contains("I/O error", true) ||
                    msg.contains("Read error", true)
                ) return true
            }
            // Any other socket-level failure (connection abort, refused, unreachable)
            if (t is SocketException) return true
        }
        return false
    }

    /**
     * Runs one mail operation on [account], waiting out transient connection drops.
     */
    suspend fun <T> withRetry(context: Context, account: Account, label: String, block: suspend () -> T): T {
        var attempt = 0
        // One check of this account at a time: a second caller waits for the first.
        val lock = accountLock(account.id)
        while (true) {
            if (!online(context)) {
                ConnectionLog.line(context, account, "$label: waiting for the phone's internet connection…")
                // The result is ignored. After the 20 s default timeout the attempt still runs,
                // and its failure goes through the retry rules below.
                awaitOnline(context)
            }
            return try {
                // This only decides whether to log. The actual waiting happens inside withLock,
                // and the lock may change state in between.
                if (lock.isLocked)
                    ConnectionLog.line(context, account, "$label: waiting for another check of this account to finish…")
                // The lock is held only while block runs, not during the backoff delay, so another
                // check of the same account can run between retries.
                lock.withLock { block() }
            } catch (e: Exception) {
                // attempt counts retries already used. With three BACKOFF_MS entries a block runs
                // at most four times, waiting 2 s, 5 s, then 10 s between runs. Non-transient
                // errors are rethrown at once.
                if (!isTransient(e) || attempt >= BACKOFF_MS.size) throw e
                val wait = BACKOFF_MS[attempt]
                ConnectionLog.line(
                    context,
                    account,
                    "$label: connection not ready (${e.javaClass.simpleName}); trying again in ${wait / 1000} s"
                )
                delay(wait)
                attempt++
                continue
            }
        }
    }

    /** The mutex for one account, shared by every operation that connects to it. */
    fun accountLock(accountId: String): Mutex =
            accountLocks.getOrPut(accountId) { Mutex() }

    /** A clear one-line reason for a failed check, with the right advice attached. */
    fun describe(context: Context, err: Throwable): String {
        // Being offline takes precedence over whatever the error itself says.
        if (!online(context)) {
            return "no internet connection. Mail will be checked again when the phone is back online."
        }
        return MailBridge.explain(err)
    }

}
