/*
 * Drives GlucoseWidgetProvider in Robolectric through a single widget instance. It starts with
 * nothing cached, then writes a low reading to AlertPreferences, then a status with no reading,
 * and finally clicks the widget. Each change is pushed with updateAll before the widget's views
 * are read back.
 */
package com.ralrafen.healthassistant.alerts

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlucoseWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test
    fun widgetWaitsThenShowsTheCachedValueCaptionAndAlertColourAndOpensTheApp() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(GlucoseWidgetProvider::class.java, R.layout.widget_glucose)
        // Looks the view up afresh on each call, so reads after updateAll see the redrawn widget.
        fun text(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId)!!
        // Before any status is cached, the widget shows a waiting caption and a dash.
        assertEquals(app.getString(R.string.widget_waiting), text(R.id.widget_caption).text)
        assertEquals("—", text(R.id.widget_value).text)

        val prefs = AlertPreferences(app)
        prefs.lastStatusJson = DeviceStatusJson.encode(
            DeviceStatus(GlucoseNow(available = true, mmolL = 3.2, minutesAgo = 4, arrow = "↓", alert = "low")),
        )
        // Stamps the cached status as just fetched.
        prefs.lastStatusAtMs = System.currentTimeMillis()
        GlucoseWidgetProvider.updateAll(app)
        assertEquals("3,2", text(R.id.widget_value).text)
        assertEquals("↓", text(R.id.widget_arrow).text)
        assertEquals(app.getString(R.string.widget_caption, 4), text(R.id.widget_caption).text)
        // The "low" alert colors the value with widget_low.
        assertEquals(app.getColor(R.color.widget_low), text(R.id.widget_value).currentTextColor)

        // A status without a usable reading shows "no data".
        prefs.lastStatusJson = DeviceStatusJson.encode(DeviceStatus())
        GlucoseWidgetProvider.updateAll(app)
        assertEquals(app.getString(R.string.widget_no_data), text(R.id.widget_caption).text)

        // Clicking the root view must start MainActivity.
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
