package com.dordatro.quantumconnect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restores event reminders after a reboot (AlarmManager is cleared on reboot).
 */
class CalendarBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Application context, because the receiver's own context is only valid during onReceive.
        val app = context.applicationContext
        EventReminders.schedule(app, DeskRepo.get(app).desk)
        // Reconcile the push listeners from the restored desk.
        PushControl.apply(app, DeskRepo.get(app).desk)
    }
}
