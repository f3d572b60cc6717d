package com.dordatro.quantumconnect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.mail.Folder
import javax.mail.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

const val PUSH_ROUND_MS = 120_000L

/** Longest a push socket may read in silence before the watcher calls it dead. */
const val WATCH_READ_TIMEOUT_MS = 480_000L

/** The accounts the push tier drives. */
fun wantsPush(account: Account): Boolean =
    account.push && account.protocol == "imap" && canConnect(account)

/** Every folder that gets its own watch: inbox, junk, and the user's favored folders. */
fun watchedFolders(desk: Desk, account: Account): List<String> {
    // Falls back to INBOX, the name IMAP reserves for every inbox.
    val inbox = mailboxFor(desk, account, "inbox") ?: "INBOX"
    // Blank paths are dropped so no watch opens on an empty folder name.
    val junk = folderByRole(desk, account.id, "junk")?.remotePath?.takeIf { it.isNotBlank() }
    // Inbox comes first; distinct keeps one watch when a favored folder is also inbox or junk.
    return (listOf(inbox) +
            listOfNotNull(junk) +
            desk.folders
                .filter { it.accountId == account.id && it.favored && it.remotePath.isNotBlank() }
                .map { it.remotePath })
        .distinct()
}

/** 30s → 60s → 2m → 5m → 10m. */
fun pushBackoffMs(failures: Int): Long =
    listOf(30_000L, 60_000L, 120_000L, 300_000L, 600_000L)[(failures - 1).coerceIn(0, 4)]

/** Everything the push connection depends on, joined into one key. */
fun watchKey(desk: Desk, account: Account): String = listOf(
    account.incomingHost,
    account.incomingPort,
    account.incomingSecurity,
    account.username,
    account.password.hashCode(), // hashCode, not the secret itself
    account.incomingAuth,
    account.clientCertAlias,
    account.oauthRefresh.hashCode(),
    watchedFolders(desk, account).joinToString("\u0000"),
).joinToString("|")

/**
 * Instant mail: one watching connection per account that wants push. The
 * first watched folder is kept open (with IDLE where the server offers it),
 * the other watched folders are checked over the same connection, and new
 * mail is brought in as soon as it is noticed.
 */
class PushService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val watchers = ConcurrentHashMap<String, Watcher>()
    private val checking = Mutex()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val desk = DeskRepo.get(this).desk
        val accounts = desk.accounts.filter(::wantsPush)
        showListening(accounts)
        // startForeground has already run above, even when no account wants push, before the
        // service stops itself.
        if (accounts.isEmpty()) { stopSelf(); return START_NOT_STICKY }
        watchers.entries.forEach { (id, w) ->
            if (accounts.none { it.id == id } || w.key != watchKey(desk, accounts.first { it.id == id })) {
                w.stop(); watchers.remove(id)
            }
        }
        accounts.forEach { a ->
            if (watchers[a.id] == null) {
                watchers[a.id] = Watcher(a.id, watchKey(desk, a)).also { it.start() }
            }
        }
        // A sticky restart passes a null intent, which is fine because the watchers are rebuilt
        // from the desk, not from the intent.
        return START_STICKY
    }

    override fun onDestroy() {
        watchers.values.forEach { it.stop() }
        watchers.clear()
        scope.cancel()
        super.onDestroy()
    }

    /** The foreground notification while the service listens for mail —
     *  quiet, on its own channel. */
    private fun showListening(accounts: List<Account>) {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm?.getNotificationChannel(CHANNEL) == null) {
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Instant mail",
                    NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Shown while Quantum Connect keeps a connection open to receive new mail instantly"
                    setShowBadge(false)
                })
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // An account with a blank name is listed by its email address.
        val who = accounts.joinToString(", ") { it.name.ifBlank { it.email } }
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Listening for new mail")
            .setContentText(who.ifBlank { "Instant mail" })
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            // From Android 14 a foreground service type must be given when starting in the
            // foreground.
            startForeground(NOTIFICATION_ID, note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIFICATION_ID, note)
    }

    /** Pulls the given folders of an account, one round at a time, and
     *  notifies about unread mail that is new to the desk and lies in the
     *  inbox or a favoured folder. */
    private fun bringIn(accountId: String, paths: Set<String>) {
        scope.launch {
            // The mutex runs all rounds, for every account, one at a time, so the known set taken
            // below is not changed by another round while this one pulls.
            checking.withLock {
                val repo = DeskRepo.get(this@PushService)
                val account = repo.desk.accounts.firstOrNull { it.id == accountId } ?: return@withLock
                if (!wantsPush(account)) return@withLock
                val inbox = mailboxFor(repo.desk, account, "inbox") ?: "INBOX"
                // Snapshot of letter ids before pulling; letters missing from it afterwards are
                // the ones this round added.
                val known = repo.desk.letters.map { it.id }.toSet()
                for (path in paths) {
                    try {
                        // Retried through the network state; the pull runs on the IO dispatcher.
                        val pulled = NetworkState.withRetry(this@PushService, account, "Instant mail") {
                            withContext(Dispatchers.IO) {
                                MailBridge.pull(
                                    this@PushService, account, path,
                                    if (path == inbox) 20 else 10,
                                    known = knownIds(repo.desk, account.id))
                            }
                        }
                        // Outside the inbox the result is ingested with its first list emptied.
                        repo.update {
                            ingest(it, account.id, if (path == inbox) pulled else pulled.copy(letters = emptyList()))
                        }
                    } catch (e: Exception) {
                        ConnectionLog.failure(this@PushService, account, "Instant mail: $path", e)
                    }
                }
                // Notify only for unread mail first seen in this round.
                val desk = repo.desk
                val fresh = desk.letters.filter { l ->
                    l.id !in known && l.accountId == account.id && l.unread &&
                        (roleOf(desk, l.folderId) == "inbox" ||
                            desk.folders.any { it.id == l.folderId && it.favored })
                }
                val acct = desk.accounts.firstOrNull { it.id == account.id }
                // The account is read again after ingesting so the current notify setting is used;
                // nothing is shown while the app is on screen.
                if (fresh.isNotEmpty() && acct != null && acct.notify && !AppVisible.shown) {
                    MailNotifier.show(this@PushService, acct, fresh)
                }
                repo.flush()
            }
        }
    }

    /**
     * One watched account. The first watched folder is kept open: with IDLE
     * the server reports new mail, otherwise it is looked at every two
     * minutes. The other watched folders are checked with STATUS UIDNEXT on
     * the same connection each round.
     */
    private inner class Watcher(val accountId: String, val key: String) {
        private var thread: Thread? = null
        @Volatile private var running = true
        @Volatile private var store: Store? = null
        // One timer shared by all idle rounds.
        private val timer = Timer("push-round-$accountId", true)

        fun start() {
            thread = Thread({ watchLoop() }, "push-$accountId")
                .apply { isDaemon = true; start() }
        }
        fun stop() {
            // Clearing running first lets the loop and the catch block exit. Closing the store
            // ends a blocking IDLE or read, and interrupt ends a sleep.
            running = false
            // A cancelled Timer cannot schedule again, so a stopped Watcher is never restarted;
            // onStartCommand makes a new one.
            timer.cancel()
            runCatching { store?.close() }
            thread?.interrupt()
        }

        private fun watchLoop() {
            var failures = 0
            val uidNexts = HashMap<String, Long>()
            var first = true
            while (running) {
                val desk = DeskRepo.get(this@PushService).desk
                val account = desk.accounts.firstOrNull { it.id == accountId } ?: return
                if (!wantsPush(account)) return
                val folders = watchedFolders(desk, account)
                var inbox: IMAPFolder? = null
                try {
                    val st = MailBridge.openWatchStore(this@PushService, account).also { store = it }
                    // watchedFolders must give at least one path; an empty list throws here and is
                    // handled as a lost connection with backoff.
                    val mainBox = st.getFolder(folders[0]) as IMAPFolder
                    mainBox.open(Folder.READ_ONLY)
                    inbox = mainBox
                    val idle = (st as? IMAPStore)?.hasCapability("IDLE") == true
                    ConnectionLog.line(this@PushService, account,
                        "Instant mail: watching ${folders.joinToString(", ")}" +
                        if (idle) " (the server tells the app about new mail)"
                        else " (this server has no IDLE: looked at every 2 minutes)")
                    // The failure count resets only once the main folder is open, so failed logins
                    // keep growing the backoff.
                    failures = 0
                    var knownCount = mainBox.messageCount
                    val others = folders.drop(1)
                    others.forEach { p -> statusUidNext(mainBox, p)?.let { uidNexts[p] = it } }
                    // Everything watched is brought in once, on the first connection.
                    if (first) {
                        // Later reconnects do not pull everything again; they take new baselines
                        // and bring in only what changes afterwards.
                        bringIn(accountId, folders.toSet())
                        first = false
                    }
                    while (running) {
                        val changed = LinkedHashSet<String>()
                        if (idle) {
                            // After two minutes a NOOP ends the IDLE round.
                            val woke = AtomicBoolean(false)
                            val alarm = object : TimerTask() {
                                override fun run() { woke.set(true); runCatching { noop(mainBox) } }
                            }
                            timer.schedule(alarm, PUSH_ROUND_MS)
                            // The alarm task is cancelled in finally, so an alarm left over from
                            // an IDLE that the server ended early cannot send a NOOP into the next
                            // round.
                            try { mainBox.idle(true) } finally { alarm.cancel() }
                            // An IDLE that ended before the alarm was ended by the server.
                            if (!woke.get()) changed.add(folders[0])
                        } else {
                            Thread.sleep(PUSH_ROUND_MS)
                        }
                        if (!running) break
                        // IDLE and the sleep leave untagged replies unread; this NOOP takes them
                        // in so messageCount is current.
                        noop(mainBox) // read what the server has said
                        val n = mainBox.messageCount
                        // Expunges lower the count and knownCount follows them, so growth is
                        // measured from the latest count, not from the count at connect.
                        if (n > knownCount) changed.add(folders[0])
                        knownCount = n
                        others.forEach { p ->
                            val u = statusUidNext(mainBox, p) ?: return@forEach
                            val before = uidNexts[p]
                            uidNexts[p] = u
                            // The first UIDNEXT seen for a folder only sets the baseline; a folder
                            // counts as changed only when a later reading is higher.
                            if (before != null && u > before) changed.add(p)
                        }
                        if (changed.isNotEmpty()) bringIn(accountId, changed)
                    }
                } catch (_: InterruptedException) {
                    return // stopped
                } catch (e: Exception) {
                    // Reconnect after a growing backoff.
                    if (!running) return
                    // Pre-increment gives pushBackoffMs 1 on the first failure, 2 on the second,
                    // and so on.
                    val wait = pushBackoffMs(++failures)
                    ConnectionLog.line(this@PushService, account,
                        "Instant mail: connection lost (${MailBridge.explain(e)}); reconnecting in ${wait / 1000} s")
                    try { Thread.sleep(wait) } catch (_: InterruptedException) { return }
                } finally {
                    runCatching { inbox?.close(false) }
                    runCatching { store?.close() }
                    // Clearing the field keeps stop() from closing a store that this loop has
                    // already closed.
                    store = null
                }
            }
        }

        private fun noop(box: IMAPFolder) {
            box.doCommand { p -> p.simpleCommand("NOOP", null); null }
        }

        /** UIDNEXT of a folder, read over the open connection. */
        private fun statusUidNext(box: IMAPFolder, path: String): Long? = runCatching {
            (box.doCommand { p ->
                p.status(path, arrayOf("UIDNEXT"))?.uidnext
            } as Long?)?.takeIf { it > 0 }
        }.getOrNull()
    }

    companion object {
        private const val CHANNEL = "instant_mail"
        private const val NOTIFICATION_ID = 4711
    }
}
