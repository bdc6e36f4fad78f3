/*
 * The app's start on this host: the launcher that stands in for a device opening the app. It
 * starts the stand-ins (the user's server, the Health Connect provider and the Android Keystore,
 * the last two set up by StandInsPlugin), initializes WorkManager as the OS would, launches
 * MainActivity under Robolectric and writes a picture of the screen to target/start-screen.png.
 * Run it with `mvn -B test -Dtest=StartApp` (README); it is not one of the suite's tests.
 */
package com.ralrafen.healthassistant.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralrafen.healthassistant.ui.MainActivity
import com.ralrafen.healthassistant.ui.MainViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        ServerStandIn(deviceKey = System.getProperty("deviceKey", "")).use { server ->
            println("The user's server stand-in listens at ${server.url}")
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The screen shows once the view model has loaded the stored state off the main thread.
            val state = ViewModelProvider(activity)[MainViewModel::class.java].uiState
            val until = System.currentTimeMillis() + 10_000
            while (!state.value.isLoaded && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            val file = File("target/start-screen.png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MainActivity is up; its screen is in ${file.absolutePath}")
        }
    }
}
