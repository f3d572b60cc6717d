package com.dordatro.quantumconnect

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends the letters scheduled to go out later, through WorkManager jobs that
 * need a network connection.
 *
 * The work sends everything now due rather than the one letter it was asked for.
 */
object SendLater {

    /**
     * One unique work name per letter, so a letter has at most one planned run.
     */
    private const val PREFIX = "quantumconnect-send-later-"

    /**
     * Kept apart from the per-letter names, so a kick never replaces a letter's own schedule.
     */
    private const val DUE = "quantumconnect-send-due"

    /**
     * Serialises sending the due letters, so that one letter is never sent
     * twice by two runs at once.
     */
    private val lock = Mutex()

    private fun constraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Schedules `letterId` to be sent at `at`, replacing any earlier schedule for it. */
    fun plan(context: Context, letterId: String, at: Instant) {
        // A time already past gives a delay of 0. For example, 90 s ago gives -90000 ms, which
        // becomes 0, so the run starts as soon as there is a network.
        val delay = Duration.between(Instant.now(), at).toMillis().coerceAtLeast(0)
        val request = OneTimeWorkRequestBuilder<SendLaterWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
            .build()
        // REPLACE drops any earlier run for this letter, so rescheduling moves the send rather
        // than adding a second one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            PREFIX + letterId,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /** Removes the schedule, once a letter has been sent or taken back. */
    fun cancel(context: Context, letterId: String) {
        WorkManager.getInstance(context).cancelUniqueWork(PREFIX + letterId)
    }

    /**
     * Sends whatever has fallen due. Does nothing when nothing is due.
     *
     * @return the number of sends that failed
     */
    suspend fun sendDue(context: Context, repo: DeskRepo): Int {
        lock.withLock {
            var failed = 0
            val sent = mutableListOf<String>()
            // The list is a snapshot. Each entry is only used to look the letter up again below.
            for (stale in dueLetters(repo.desk)) {
                // Read the letter afresh; it may have changed or gone since.
                val letter = repo.desk.letters.firstOrNull { it.id == stale.id } ?: continue
                // Only a letter that is still scheduled is sent.
                if (letter.sendAt.isBlank() || roleOf(repo.desk, letter.folderId) != "scheduled") continue
                // A letter on a disabled account is not mistaken for a broken one.
                val account = repo.desk.accounts.firstOrNull { it.id == letter.accountId }
                // Skipped without counting as a failure or setting lastError. A letter whose
                // account is not found is still tried.
                if (account != null && !account.enabled) continue
                try {
                    deliverOutgoing(context, repo, outgoingFrom(letter))
                    // The schedule is removed only after delivery succeeded, once the run is over,
                    // so that the running work does not cancel itself; on failure it stays for the
                    // next run.
                    sent += letter.id
                } catch (e: CancellationException) {
                    // A cancelled run is not a failed send.
                    throw e
                } catch (e: Exception) {
                    failed++
                    account?.let {
                        // Logged only when the account was found.
                        ConnectionLog.failure(context, it, "Send later", e)
                    }
                    // An IllegalStateException's own message is shown as is, or an empty string
                    // when it has none.
                    val why = if (e is IllegalStateException) e.message.orEmpty()
                        else MailBridge.explain(e)
                    // Through update, so that edits made meanwhile are kept.
                    repo.update { d ->
                        d.copy(
                            letters = d.letters.map {
                                if (it.id == letter.id) it.copy(sendError = why) else it
                            },
                        )
                    }
                    // The letter stays in Scheduled; the user is told it did not go.
                    SendLaterNotifier.failed(context, letter, why)
                }
            }
            // Runs even when nothing was due.
            repo.flush()
            sent.forEach { cancel(context, it) }
            return failed
        }
    }

    /**
     * Enqueues one run that sends whatever is due, if anything is. A run
     * already waiting is kept.
     */
    fun kick(context: Context, desk: Desk) {
        // With nothing due, no work is enqueued at all.
        if (dueLetters(desk).isEmpty()) return
        val request = OneTimeWorkRequestBuilder<SendLaterWorker>()
            .setConstraints(constraints())
            .build()
        // KEEP leaves a run that is already waiting in place, so repeated kicks yield one run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            DUE,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
