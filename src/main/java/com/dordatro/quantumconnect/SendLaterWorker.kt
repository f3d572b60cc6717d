package com.dordatro.quantumconnect

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Sends whatever has fallen due. See [SendLater]. */
class SendLaterWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val repo = DeskRepo.get(applicationContext)
        // runAttemptCount starts at 0, so a run with failures is retried at most four times, five
        // runs in all.
        val failed = SendLater.sendDue(applicationContext, repo)
        // Failed sends are retried a few times, not until they work. Past that
        // the letter stays in Scheduled with the reason it did not leave.
        return if (failed > 0 && runAttemptCount < 4) Result.retry() else Result.success()
    }
}
