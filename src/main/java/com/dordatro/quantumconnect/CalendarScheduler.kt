/*
 * Enqueues or cancels the periodic calendar sync worker from the desk's interval and
 * subscriptions, and remembers the last applied interval in the "schedules" preferences so an
 * unchanged setting keeps the existing work.
 */
package com.dordatro.quantumconnect

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/** Keeps the periodic calendar refresh enqueued to match the desk setting. */
object CalendarScheduler {
    private const val NAME = "quantumconnect-calendar-sync"

    fun apply(context: Context, desk: Desk) {
        val wm = WorkManager.getInstance(context)
        val prefs = context.getSharedPreferences("schedules", Context.MODE_PRIVATE)
        // A zero or negative interval, or no subscriptions, cancels the work and records "off".
        if (desk.calendarSyncEvery <= 0 || desk.calendarSources.isEmpty()) {
            wm.cancelUniqueWork(NAME)
            prefs.edit().putString("calendar", "off").apply()
            return
        }
        // WorkManager's periodic minimum is 15 minutes, so a setting of 5 becomes 15.
        val mins = desk.calendarSyncEvery.coerceAtLeast(15)
        val spec = mins.toString()
        // KEEP when the stored interval matches, e.g. "30" both times; otherwise UPDATE replaces
        // the schedule.
        val policy = if (prefs.getString("calendar", null) == spec) ExistingPeriodicWorkPolicy.KEEP
            else ExistingPeriodicWorkPolicy.UPDATE
        val req = PeriodicWorkRequest.Builder(CalendarSyncWorker::class.java, mins.toLong(), TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        wm.enqueueUniquePeriodicWork(NAME, policy, req)
        prefs.edit().putString("calendar", spec).apply()
    }
}
