package com.dordatro.quantumconnect

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** New-mail notifications, and whether the app may notify at all. */
object MailNotifier {
    private const val CHANNEL = "new_mail"

    /** Notifications are on and, from Android 13, the permission is granted. */
    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)

    /** One notification per account for its new [letters], opening the app. */
    fun show(context: Context, account: Account, letters: List<Letter>) {
        if (letters.isEmpty() || !canNotify(context)) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "New mail", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, account.id.hashCode(),
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val first = letters.first()
        val title = if (letters.size == 1) first.from.name.ifBlank { first.from.email }
            else "${letters.size} new letters"
        val style = NotificationCompat.InboxStyle().setSummaryText(account.name.ifBlank { account.email })
        letters.take(5).forEach { style.addLine("${it.from.name.ifBlank { it.from.email }}: ${it.subject}") }
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(if (letters.size == 1) first.subject else account.name.ifBlank { account.email })
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setContentIntent(open).setAutoCancel(true).build()
        NotificationManagerCompat.from(context).notify(("mail:" + account.id).hashCode(), n)
    }
}
