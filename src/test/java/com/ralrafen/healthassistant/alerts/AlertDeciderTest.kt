/*
 * Checks AlertDecider's repeat and basal rules through two helpers that fill in every argument
 * except the one under test.
 */
package com.ralrafen.healthassistant.alerts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AlertDeciderTest {
    private fun status(alert: String?, due: Boolean = false, day: String? = "2025-03-01") =
        DeviceStatus(GlucoseNow(available = true, mmolL = 3.5, alert = alert), BasalNow(due = due, dateLocal = day))

    private fun decide(status: DeviceStatus, last: String? = null, lastAt: Long = 0L, glucoseOn: Boolean = true, now: Long = 0L) =
        AlertDecider.decide(status, glucoseOn, true, last, lastAt, "2025-03-01", now)

    @Test
    fun aKindIsNotResentBeforeItsRepeatAndBasalNeedsAKnownNewDay() {
        assertEquals("low", decide(status("low"), last = "high").glucoseAlert)
        // Same kind as the last alert, so it stays silent even ten urgent repeat intervals after
        // lastAt 0.
        assertNull(decide(status("low"), last = "low", now = 10 * AlertDecider.URGENT_REPEAT_MS).glucoseAlert)
        assertNull(decide(status("urgent_low"), "urgent_low", 0L, now = AlertDecider.URGENT_REPEAT_MS - 1).glucoseAlert)
        assertNull(decide(status("high"), glucoseOn = false).glucoseAlert)

        // The helper passes the status's own default day as the reference day, so a due basal on
        // that day is not flagged. A null day is not flagged either.
        assertFalse(decide(status(null, due = true)).basalDue)
        assertFalse(decide(status(null, due = true, day = null)).basalDue)
    }
}
