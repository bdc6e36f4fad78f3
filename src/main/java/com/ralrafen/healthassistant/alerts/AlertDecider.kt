/*
 * Decides, from a fetched status, the alert toggles and the previous alert's kind and time,
 * whether to raise a glucose alert and whether the basal reminder is due.
 */
package com.ralrafen.healthassistant.alerts

/**
 * Pure decision logic for which alerts to fire.
 */
object AlertDecider {

    data class Decision(val glucoseAlert: String?, val basalDue: Boolean)

    /** Re-notify "urgent low" at most this often while it persists. */
    const val URGENT_REPEAT_MS = 30 * 60_000L

    fun decide(
        status: DeviceStatus,
        glucoseEnabled: Boolean,
        basalEnabled: Boolean,
        lastAlert: String?,
        lastAlertAtMs: Long,
        basalNotifiedFor: String?,
        nowMs: Long,
    ): Decision {
        val rawAlert = status.glucose.alert?.takeIf { glucoseEnabled && status.glucose.available }
        val glucoseAlert = rawAlert?.takeIf {
            // The same kind repeats only for urgent_low after 30 minutes: last fired at 0 ms, now
            // 1800000 ms, so it fires again.
            it != lastAlert ||
                (it == "urgent_low" && nowMs - lastAlertAtMs >= URGENT_REPEAT_MS)
        }
        val basalDue = basalEnabled &&
            status.basal.due &&
            status.basal.dateLocal != null &&
            status.basal.dateLocal != basalNotifiedFor
        return Decision(glucoseAlert, basalDue)
    }
}
