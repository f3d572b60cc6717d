package com.dordatro.quantumconnect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The reminder alarm [EventReminders] arms: shows what is due and arms the next one. */
class EventAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        EventReminders.fire(context.applicationContext)
    }
}
