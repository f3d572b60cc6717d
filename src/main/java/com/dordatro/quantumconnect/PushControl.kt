package com.dordatro.quantumconnect

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * Reconciles the push service with state — started when any account wants push,
 * stopped otherwise.
 */
object PushControl {

    fun apply(context: Context, desk: Desk) {
        // Application context, so the service call is not tied to a short-lived Activity.
        val app = context.applicationContext
        val intent = Intent(app, PushService::class.java)
        if (desk.accounts.any { wantsPush(it) }) {
            // A refused start is swallowed; push stays off until apply runs again.
            try {
                ContextCompat.startForegroundService(app, intent)
            } catch (_: Exception) {
            }
        } else {
            // Stopping a service that is not running does nothing.
            app.stopService(intent)
        }
    }

    /** True when the app is exempt from battery optimizations, or when PowerManager is unavailable. */
    fun ignoringBatteryLimits(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java)
        return pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
    }

    /** Opens the system's battery optimization exemption dialog for this app. */
    fun askForBatteryExemption(context: Context) {
        // NEW_TASK lets this start from a non-Activity context.
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Throws when no activity handles the direct request.
        try {
            context.startActivity(direct)
        } catch (_: Exception) {
            // Fall back to the list of battery optimization settings.
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
