package com.ralrafen.healthassistant.alerts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.MainActivity

/**
 * Home-screen widget: latest glucose value + trend arrow + "mins ago", tinted by alert state.
 *
 * Redraws on its own periodic refresh ([onUpdate]) and whenever [updateAll] is called.
 */
class GlucoseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        render(context, manager, ids)
        // Keep the device-status job scheduled as well.
        DeviceStatusWorker.schedule(context)
    }

    /** First widget instance placed - run the device-status check immediately. */
    override fun onEnabled(context: Context) {
        DeviceStatusWorker.runNow(context)
    }

    companion object {
        /** Refresh every placed widget instance from the latest stored status JSON. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, GlucoseWidgetProvider::class.java))
            // With no placed instances there is nothing to redraw.
            if (ids.isNotEmpty()) render(context, manager, ids)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val prefs = AlertPreferences(context)
            // A missing or unparseable stored JSON gives a null status, which shows the waiting
            // caption instead of throwing.
            val status = prefs.lastStatusJson?.let { json -> runCatching { DeviceStatusJson.parse(json) }.getOrNull() }
            val glucose = status?.glucose
            val views = RemoteViews(context.packageName, R.layout.widget_glucose)

            // All three must hold. Otherwise a dash is shown, with "no data" when a status parsed
            // but its glucose is absent or unavailable.
            if (glucose != null && glucose.available && glucose.mmolL != null) {
                views.setTextViewText(R.id.widget_value, AlertNotifier.formatMmol(glucose.mmolL))
                views.setTextViewText(R.id.widget_arrow, glucose.arrow ?: "")
                // Age shown = minutes-ago stamped on the reading plus minutes elapsed on the
                // phone since that status was stored.
                val phoneMinutesSince = ((System.currentTimeMillis() - prefs.lastStatusAtMs) / 60_000L).toInt().coerceAtLeast(0)
                // Example: a reading stamped 3 minutes ago and stored 7 phone-minutes ago shows
                // 10. A null stamp counts as 0. The phone delta is clamped at 0, so a clock set
                // backwards never subtracts.
                val displayMinutesAgo = (glucose.minutesAgo ?: 0) + phoneMinutesSince
                views.setTextViewText(R.id.widget_caption, context.getString(R.string.widget_caption, displayMinutesAgo))
                // Null or unrecognised alert values fall back to the OK colour.
                val colorRes = when (glucose.alert) {
                    "high" -> R.color.widget_high
                    "low", "urgent_low" -> R.color.widget_low
                    else -> R.color.widget_ok
                }
                views.setTextColor(R.id.widget_value, context.getColor(colorRes))
            } else {
                views.setTextViewText(R.id.widget_value, "—")
                views.setTextViewText(R.id.widget_arrow, "")
                views.setTextViewText(
                    R.id.widget_caption,
                    context.getString(if (status == null) R.string.widget_waiting else R.string.widget_no_data),
                )
                views.setTextColor(R.id.widget_value, context.getColor(R.color.widget_ok))
            }

            // Tapping the widget opens the app.
            val openApp = PendingIntent.getActivity(
                context, 1,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The fixed request code 1 plus FLAG_UPDATE_CURRENT makes every render reuse one
            // PendingIntent.
            views.setOnClickPendingIntent(R.id.widget_root, openApp)

            // One RemoteViews goes to every id, so all instances show the same reading.
            manager.updateAppWidget(ids, views)
        }
    }
}
