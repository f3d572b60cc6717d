package com.dordatro.quantumconnect

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background calendar sync: runs [CalendarSync.syncAll] against the app's [DeskRepo], so calendars are
 * merged even when the app is closed.
 */
class CalendarSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Reports success whatever syncAll did, so WorkManager never retries a run that returns.
        CalendarSync.syncAll(applicationContext, DeskRepo.get(applicationContext))
        return Result.success()
    }
}
