package com.ralrafen.healthassistant.alerts

import android.content.Context
import android.content.SharedPreferences

/**
 * Locally cached alert preferences + dedup state. Lives on the device because
 * alerting is on-device.
 */
class AlertPreferences(context: Context) {
    /**
     * Uses the application context so the held preferences never keep an Activity alive.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Both toggles default to on until the user changes them.
     */
    var glucoseAlerts: Boolean
        get() = prefs.getBoolean(KEY_GLUCOSE, true)
        set(value) = prefs.edit().putBoolean(KEY_GLUCOSE, value).apply()

    var basalReminder: Boolean
        get() = prefs.getBoolean(KEY_BASAL, true)
        set(value) = prefs.edit().putBoolean(KEY_BASAL, value).apply()

    /** Kind of the last glucose alert fired, to avoid repeats within a state. */
    var lastGlucoseAlert: String?
        get() = prefs.getString(KEY_LAST_ALERT, null)
        set(value) = prefs.edit().putString(KEY_LAST_ALERT, value).apply()

    /** When (epoch ms) [lastGlucoseAlert] last fired — for urgent-low repeats. */
    var lastGlucoseAlertAtMs: Long
        get() = prefs.getLong(KEY_LAST_ALERT_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_ALERT_AT, value).apply()

    /** The local day for which the basal reminder was already sent. */
    var basalNotifiedFor: String?
        get() = prefs.getString(KEY_BASAL_DAY, null)
        set(value) = prefs.edit().putString(KEY_BASAL_DAY, value).apply()

    /** Last-fetched status, persisted as JSON. */
    var lastStatusJson: String?
        get() = prefs.getString(KEY_STATUS, null)
        set(value) = prefs.edit().putString(KEY_STATUS, value).apply()

    /**
     * 0 when no status has been stored yet.
     */
    var lastStatusAtMs: Long
        get() = prefs.getLong(KEY_STATUS_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_STATUS_AT, value).apply()

    companion object {
        // Renaming the file or any key orphans stored values, resetting toggles and dedup state to
        // defaults.
        private const val NAME = "vitaritmo_alerts"
        private const val KEY_GLUCOSE = "glucose_alerts"
        private const val KEY_BASAL = "basal_reminder"
        private const val KEY_LAST_ALERT = "last_glucose_alert"
        private const val KEY_LAST_ALERT_AT = "last_glucose_alert_at"
        private const val KEY_BASAL_DAY = "basal_notified_for"
        private const val KEY_STATUS = "last_status"
        private const val KEY_STATUS_AT = "last_status_at"
    }
}
