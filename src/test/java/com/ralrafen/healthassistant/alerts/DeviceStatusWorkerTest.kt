/*
 * Runs DeviceStatusWorker in Robolectric against ServerStandIn, pointing the backend URL at it
 * before each test and closing it after. The checks cover the status cache in AlertPreferences,
 * the glucose widget's text and the notifications posted per channel. They repeat across runs,
 * with the stored alert time and the server clock moved between them.
 */
package com.ralrafen.healthassistant.alerts

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.stubs.ServerStandIn
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStatusWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<HealthAssistantApplication>()
    private val key = "had_0123456789abcdefghij"
    private val server = ServerStandIn(key)
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val prefs = AlertPreferences(app)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { app.appContainer.configRepository.updateBackendBaseUrl(server.url) }
    }

    @After
    fun tearDown() = server.close()

    private fun run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<DeviceStatusWorker>(app).build().doWork() }

    /**
     * Returns what was posted and clears it, so each check sees only the notifications from runs
     * since the previous call.
     */
    private fun posted(): List<Notification> = shadowOf(notificationManager).allNotifications.also { notificationManager.cancelAll() }

    @Test
    fun withoutADeviceKeyARunDoesNothing() {
        server.addGlucose(2.5, Instant.now())
        // A run without a saved key still reports success, but it caches no status and posts
        // nothing.
        assertEquals(ListenableWorker.Result.success(), run())
        assertNull(prefs.lastStatusJson)
        assertTrue(posted().isEmpty())
    }

    @Test
    fun urgentLowIsCachedDrawnAndPostedOnceHalfHourlyAndBasalOnceADay() {
        runBlocking { app.appContainer.secretStore.saveSecret("backend_bearer_token", key) }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(GlucoseWidgetProvider::class.java, R.layout.widget_glucose)
        val now = Instant.now()
        // Two readings five minutes apart, falling from 4.0 to 2.8, go with the expected "⇊
        // falling fast" and "5 minutes ago" text below.
        server.addGlucose(4.0, now.minus(Duration.ofMinutes(10)))
        server.addGlucose(2.8, now.minus(Duration.ofMinutes(5)))
        // A midnight reminder time has already passed at any time of day, so the basal reminder is
        // due on the first run.
        server.basalReminder = LocalTime.MIDNIGHT

        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals("urgent_low", DeviceStatusJson.parse(prefs.lastStatusJson!!).glucose.alert)
        assertEquals("2,8", widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_value)!!.text)
        // Keyed by channel; getValue fails unless the first run posted on both the glucose and the
        // reminder channel.
        val first = posted().associateBy { it.channelId }
        val glucose = first.getValue(AlertNotifier.CHANNEL_GLUCOSE)
        assertEquals(app.getString(R.string.alerts_urgent_low_title, "2,8"), glucose.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(
            listOf("⇊ falling fast", app.getString(R.string.alerts_minutes_ago, 5), app.getString(R.string.alerts_not_a_cgm_alarm))
                .joinToString(" · "),
            glucose.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
        assertEquals(app.getString(R.string.alerts_basal_title), first.getValue(AlertNotifier.CHANNEL_REMINDERS).extras.getString(Notification.EXTRA_TITLE))

        // Within 30 minutes and on the same day nothing is posted again.
        run()
        assertTrue(posted().isEmpty())

        // 30 minutes after the last urgent low it repeats; the next day brings the basal reminder again.
        prefs.lastGlucoseAlertAtMs -= AlertDecider.URGENT_REPEAT_MS
        run()
        // Only glucose repeats, because the basal reminder for this day was already posted.
        assertEquals(listOf(AlertNotifier.CHANNEL_GLUCOSE), posted().map { it.channelId })
        // Moving the server clock a day ahead gives the next day. Glucose stays silent because its
        // alert was just re-posted.
        server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1))
        run()
        assertEquals(listOf(AlertNotifier.CHANNEL_REMINDERS), posted().map { it.channelId })
    }
}
