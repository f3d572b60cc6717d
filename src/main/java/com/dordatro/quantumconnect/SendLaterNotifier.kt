package com.dordatro.quantumconnect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Tells the user a scheduled letter could not be sent.
 *
 * The letter stays in Scheduled and is tried again; this notification is how
 * the user learns that it has not left yet.
 */
object SendLaterNotifier {

    private const val CHANNEL = "send_later"

    /**
     * One notification per letter.
     */
    fun failed(context: Context, letter: Letter, why: String) {
        // Returns silently; the caller has already stored the reason in the letter's sendError.
        if (!MailNotifier.canNotify(context)) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when missing, so changing its name or importance here does
        // not reach a device that already has it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Scheduled letters",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description =
                        "When a letter scheduled with Send later couldn't be sent"
                },
            )
        }
        val open = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        // The request code is per letter, so letters get separate intents; two ids with the same
        // hash share one.
        val pending = PendingIntent.getActivity(
            context,
            letter.id.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Scheduled letter not sent yet")
            .setContentText("${letter.subject}: $why")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "${letter.subject}\n$why\nIt stays in Scheduled and " +
                        "will be tried again.",
                ),
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Same id for the same letter, so a later failure replaces its earlier notification
        // instead of stacking.
        NotificationManagerCompat.from(context).notify(
            ("send:${letter.id}").hashCode(),
            notification,
        )
    }
}
