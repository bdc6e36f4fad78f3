/*
 * Builds and posts glucose and basal reminder notifications on two channels. Each kind reuses a
 * fixed notification id, so a newer post replaces the older one of that kind. On Android 8+ the
 * channels from ensureChannels must exist before posting, or the system drops the notification.
 * canNotify gates both show methods, and both attach openApp's intent so that a tap brings up
 * MainActivity.
 */
package com.ralrafen.healthassistant.alerts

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
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.MainActivity
import java.util.Locale

/**
 * Posts the user-facing alert notifications and owns the notification
 * channels.
 */
object AlertNotifier {
    const val CHANNEL_GLUCOSE = "glucose_alerts"
    const val CHANNEL_REMINDERS = "reminders"
    private const val ID_GLUCOSE = 2201
    private const val ID_BASAL = 2202

    /** Create both channels (idempotent). */
    fun ensureChannels(context: Context) {
        // Re-creating a channel with an existing id does not duplicate it, so repeated calls do no
        // harm.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_GLUCOSE,
                context.getString(R.string.alerts_channel_glucose),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = context.getString(R.string.alerts_channel_glucose_desc) },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_REMINDERS,
                context.getString(R.string.alerts_channel_reminders),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    /** True iff we may post now (Android 13+ requires the POST_NOTIFICATIONS grant). */
    fun canNotify(context: Context): Boolean {
        // The runtime grant applies only from API 33. Below that, the app-level notification
        // switch alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent. An
        // explicit mutability flag is required when targeting Android 12+.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The Russian locale gives a comma separator with one decimal, e.g. 7.26 becomes "7,3".
     */
    fun formatMmol(value: Double): String =
        String.format(Locale("ru"), "%.1f", value)

    fun showGlucose(context: Context, alert: String, glucose: GlucoseNow) {
        if (!canNotify(context)) return
        // A missing reading puts a dash in the title instead of a number.
        val value = glucose.mmolL?.let { formatMmol(it) } ?: "—"
        // Any kind other than urgent_low or low, including unknown strings, gets the high title.
        val title = when (alert) {
            "urgent_low" -> context.getString(R.string.alerts_urgent_low_title, value)
            "low" -> context.getString(R.string.alerts_low_title, value)
            else -> context.getString(R.string.alerts_high_title, value)
        }
        // A null arrow or label is dropped. If both are null, the string is empty and ifBlank
        // leaves it out of the body.
        val trend = listOfNotNull(glucose.arrow, glucose.label).joinToString(" ")
        val age = glucose.minutesAgo?.let { context.getString(R.string.alerts_minutes_ago, it) }
        // The fixed disclaimer is always the last part of the body, even when trend and age are
        // both absent.
        val body = listOfNotNull(
            trend.ifBlank { null },
            age,
            context.getString(R.string.alerts_not_a_cgm_alarm),
        ).joinToString(" · ")

        // Priority only matters below Android 8. From then on, the channel's high importance
        // governs.
        val notification = NotificationCompat.Builder(context, CHANNEL_GLUCOSE)
            .setSmallIcon(R.drawable.ic_stat_pulse)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(
                if (alert == "urgent_low") NotificationCompat.PRIORITY_MAX
                else NotificationCompat.PRIORITY_HIGH,
            )
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(ID_GLUCOSE, notification)
        } catch (_: SecurityException) {
            // Permission revoked between check and post — drop silently.
        }
    }

    /**
     * The reminder carries no date. The caller must avoid posting it twice for one day, while
     * ID_BASAL makes a repeat replace rather than stack.
     */
    fun showBasal(context: Context) {
        if (!canNotify(context)) return
        val notification = NotificationCompat.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_pulse)
            .setContentTitle(context.getString(R.string.alerts_basal_title))
            .setContentText(context.getString(R.string.alerts_basal_text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(ID_BASAL, notification)
        } catch (_: SecurityException) {
            // see showGlucose
        }
    }
}
