package com.ralrafen.healthassistant.ui

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.alerts.AlertPreferences
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.stubs.HealthConnectStandIn
import com.ralrafen.healthassistant.stubs.ServerStandIn
import com.ralrafen.healthassistant.ui.web.SharedInbox
import com.ralrafen.healthassistant.ui.web.findWebView
import com.ralrafen.healthassistant.ui.web.linkTo
import com.ralrafen.healthassistant.worker.BackgroundSyncScheduler
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs of the Sync and Today screens through MainActivity, with the stand-ins up. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * No activity is started by this rule; launch() starts MainActivity through ActivityScenario,
     * and the rule finds its content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<HealthAssistantApplication>()
    /**
     * The container is the application's own, so these tests read the same repositories and secret
     * store the screens write to.
     */
    private val container = app.appContainer
    /**
     * The device key typed in saveKey and completeSetup is read back from this server.
     */
    private val server = ServerStandIn("had_0123456789abcdef")
    /**
     * Two hours back, so the inserted records fall inside the recent and seven-day windows the
     * syncs read.
     */
    private val at = Instant.now().minus(Duration.ofHours(2))
    /**
     * Set by launch(). grant() and the store and settings checks need it to answer requests or
     * read started intents.
     */
    private lateinit var activity: MainActivity
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before
    fun setUp() = runBlocking {
        // The JVM's DataStore and share counter outlive a test's application; a fresh install has neither.
        container.dataStore.edit { it.clear() }
        // Resets the private _version flow of SharedInbox by reflection, because it is static and
        // keeps its count from earlier tests in this JVM.
        @Suppress("UNCHECKED_CAST")
        (SharedInbox::class.java.getDeclaredField("_version").apply { isAccessible = true }.get(null) as MutableStateFlow<Int>).value = 0
        // As the OS does before the app's first activity: MainActivity.onCreate schedules work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun tearDown() {
        // The JVM's DataStore also outlives this test's main looper: close the screens and let the
        // app's pending writes run on it, or the next test's writes would queue behind them for good.
        compose.waitForIdle()
        scenarios.forEach { it.close() }
        // An empty edit queues behind every write already waiting on the DataStore, so its
        // completion shows that those writes have run.
        val settled = CoroutineScope(Dispatchers.IO).async { container.dataStore.edit { } }
        val deadline = System.currentTimeMillis() + TIMEOUT
        // The app's writes need the main looper, so the loop idles it every 10 ms. It gives up
        // with an IllegalStateException after TIMEOUT, which is 30 seconds.
        while (!settled.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "The app's DataStore writes did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Closing posts Compose's last dispatches; the next test's looper reset would drop them
        // and leave Compose waiting for them for good.
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    /**
     * Each scenario is kept so that tearDown can close it.
     */
    private fun launch() {
        scenarios += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /** Waits for [condition], running the main looper (the view model's coroutines) meanwhile. */
    private fun awaitTrue(condition: () -> Boolean) = compose.waitUntil(TIMEOUT) {
        compose.waitForIdle()
        condition()
    }

    /**
     * With substring set, matches nodes whose text contains the string, as used for "Checked at"
     * and "Last message:".
     */
    private fun await(text: String, substring: Boolean = false) = awaitTrue {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps [node] once no notice's snackbar covers the screen's foot, as a user would. */
    private fun tap(node: SemanticsNodeInteraction) {
        // A node that has a Dismiss action marks a snackbar. The tap waits until there is none,
        // then scrolls the node into view before clicking.
        awaitTrue { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().isEmpty() }
        node.performScrollTo().performClick()
    }

    /** Taps the first node showing [text] (the server's Save comes before the key's). */
    private fun click(text: String) {
        await(text)
        // Index 0 picks the first match in tree order. It matters when more than one Save button
        // is on screen.
        tap(compose.onAllNodesWithText(text)[0])
    }

    private fun typeUrlAndSave(url: String) {
        // The editable field is found by the address it shows. Replacing its text, rather than
        // appending, clears that address first.
        compose.onNode(hasSetTextAction() and hasText("https://health.example.com")).performScrollTo().performTextReplacement(url)
        click("Save")
    }

    private fun saveServer() {
        click("Change server")
        typeUrlAndSave(server.url)
        await("Current server: ${server.url}")
    }

    private fun saveKey(key: String) {
        // The key field only appears while no key is stored, as the removal test shows, so the
        // wait also covers the screen still loading.
        awaitTrue { compose.onAllNodesWithTag("key_field").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("key_field").performScrollTo().performTextReplacement(key)
        tap(compose.onNodeWithTag("key_save"))
    }

    /** Grant access, answered on Health Connect's screen with everything asked allowed. */
    private fun grant() {
        // The allowed count must equal the number of core permissions, for example "5 of 5" if
        // there are five.
        click("Grant access")
        HealthConnectStandIn.answerPermissionRequest(activity)
        val core = HealthConnectPermissions.CORE_PERMISSIONS.size
        await("$core of $core permissions granted")
    }

    /**
     * Order matters: the server, then the key, with a wait until it is saved, then access. Syncing
     * needs all three.
     */
    private fun completeSetup() {
        saveServer()
        saveKey(server.deviceKey)
        await("A device key is saved on this phone.")
        grant()
    }

    /** Records of another app (the stand-in writes as its own package, not this app's). */
    private fun insert(vararg records: Record) = runBlocking { HealthConnectStandIn.client.insertRecords(records.toList()) }

    /**
     * 500 steps over ten minutes and a 70 kg weight, both starting at the same instant.
     */
    private fun insertStepsAndWeight() = insert(
        StepsRecord(at, null, at.plusSeconds(600), null, 500, Metadata.manualEntry()),
        WeightRecord(at, null, Mass.kilograms(70.0), Metadata.manualEntry()),
    )

    private fun uploadedTypes() = server.records().keys.map { it.first }.toSet()

    @Test
    fun freshInstallOpensOnSyncWithTheBadge() {
        launch()
        await("Health Assistant")
        compose.onNodeWithContentDescription(app.getString(R.string.nav_sync_attention), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Grant access").assertExists()
    }

    @Test
    fun httpAddressIsRefusedHttpsOneIsStoredAndResetLeavesTheNamedDefault() = runBlocking {
        launch()
        click("Change server")
        typeUrlAndSave("http://health.example")
        await("Only secure https:// addresses are allowed.")
        typeUrlAndSave(server.url)
        await("Current server: ${server.url}")
        assertEquals(server.url, container.configRepository.getConfig().backendBaseUrl)

        val default = compose.onNodeWithText("Default server: ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text.removePrefix("Default server: ")
        click("Reset to default")
        await("Current server: $default")
        assertEquals(default, container.configRepository.getConfig().backendBaseUrl)
        // The reset button is gone once the current server equals the default.
        compose.onNodeWithText("Reset to default").assertDoesNotExist()
    }

    @Test
    fun malformedKeyShowsItsErrorGoodKeyIsStoredAndRemoveClearsIt() = runBlocking {
        launch()
        saveKey("had_short")
        await("This key is too short", substring = true)
        assertNull(container.secretStore.getSecret(MainViewModel.TOKEN_KEY))

        saveKey(server.deviceKey)
        await("A device key is saved on this phone.")
        assertEquals(server.deviceKey, container.secretStore.getSecret(MainViewModel.TOKEN_KEY))

        click("Remove key")
        awaitTrue { compose.onAllNodesWithTag("key_field").fetchSemanticsNodes().isNotEmpty() }
        assertNull(container.secretStore.getSecret(MainViewModel.TOKEN_KEY))
    }

    @Test
    fun grantThenSyncNowUploadsTheRecordsAndShowsTheCount() {
        insertStepsAndWeight()
        launch()
        completeSetup()
        click("Sync now")
        await("Sync finished.")
        await("2 records sent")
        assertEquals(setOf("StepsRecord", "WeightRecord"), uploadedTypes())
    }

    @Test
    fun sevenDayUploadReportsWhatItSent() {
        insertStepsAndWeight()
        launch()
        completeSetup()
        click("Send last 7 days")
        await("2 records sent.")
        assertEquals(setOf("StepsRecord", "WeightRecord"), uploadedTypes())
    }

    @Test
    fun refreshFillsTheInventoryRows() {
        insertStepsAndWeight()
        launch()
        grant()
        click("Refresh")
        await("Checked at", substring = true)
        compose.onNodeWithText("There is data ready to sync.").assertExists()
        // A row per type; only Steps and Weight hold records, each with its source.
        compose.onNodeWithText("Steps").assertExists()
        compose.onNodeWithText("Weight").assertExists()
        // Only Steps and Weight hold records, so exactly two rows show a sources line.
        assertEquals(2, compose.onAllNodesWithText("Sources: ", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun backgroundSwitchEnqueuesTheWorker() {
        launch()
        completeSetup()
        // The worker is only scheduled once a foreground sync has bootstrapped.
        click("Sync now")
        await("Sync finished.")
        tap(compose.onNodeWithTag("background_switch"))
        // Turning the switch on raises a permission request, answered here with everything asked
        // allowed.
        HealthConnectStandIn.answerPermissionRequest(activity)
        val work = WorkManager.getInstance(app)
        // Passes once the unique background work has an entry that is still enqueued or running,
        // not finished.
        awaitTrue { work.getWorkInfosForUniqueWork(BackgroundSyncScheduler.UNIQUE_WORK_NAME).get().any { !it.state.isFinished } }
        // The choice is stored. The switch may show it only after the next reload: one begun before
        // the write can land after it, and the view model lets the last write win.
        assertTrue(runBlocking { container.observabilityRepository.getState().userEnabled })
    }

    @Test
    fun manualUploadsSendRecentMeasurementsThenSleepAndWorkouts() {
        insertStepsAndWeight()
        insert(SleepSessionRecord(startTime = at.minus(Duration.ofHours(8)), startZoneOffset = null, endTime = at, endZoneOffset = null, metadata = Metadata.manualEntry()))
        launch()
        completeSetup()
        // Opens the details section that holds the two manual upload buttons.
        tap(compose.onNodeWithTag("details_toggle"))
        click("Upload recent measurements")
        await("Last message: Scalar upload complete", substring = true)
        assertEquals(setOf("StepsRecord", "WeightRecord"), uploadedTypes())
        click("Upload recent sleep and workouts")
        await("Last message: Event upload complete", substring = true)
        assertEquals(setOf("StepsRecord", "WeightRecord", "SleepSessionRecord"), uploadedTypes())
    }

    @Test
    fun todayLoadsTheServersSiteAndKeepsItsLinks() {
        launch()
        saveServer()
        compose.onNodeWithText("Today").performClick()
        // runOnIdle looks for the WebView after composition settles; the !! fails the test if none
        // is found.
        val webView = compose.runOnIdle { findWebView(activity.window.decorView) }!!
        val site = "${server.url}/"
        awaitTrue { shadowOf(webView).lastLoadedUrl == site }

        val client = shadowOf(webView).webViewClient
        // The server's own pages stay in the app (TodayWebScreenTest sends foreign ones out).
        assertFalse(client.shouldOverrideUrlLoading(webView, linkTo("${server.url}/week")))
    }

    @Test
    fun rationaleShowsItsTextsAndCloseFinishesIt() {
        lateinit var rationale: Activity
        ActivityScenario.launch(PermissionsRationaleActivity::class.java).onActivity { rationale = it }
        listOf(R.string.rationale_title, R.string.rationale_what_title, R.string.rationale_what_body, R.string.rationale_how_title, R.string.rationale_how_body)
            .forEach { compose.onNodeWithText(app.getString(it)).assertExists() }
        compose.onNodeWithText("Close").performClick()
        assertTrue(rationale.isFinishing)
    }

    @Test
    fun outdatedHealthConnectOpensTheStoreOrTellsThatNoStoreIsThere() {
        // This status makes the access step ask for a Health Connect update instead of a grant.
        HealthConnectStandIn.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        launch()
        await(app.getString(R.string.step_access_update_required))
        click(app.getString(R.string.step_access_install))
        // The first tap starts an intent to the store app's package, with a details link for
        // Health Connect.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
        // A phone without the store resolves nothing for that intent.
        shadowOf(app).checkActivities(true)
        click(app.getString(R.string.step_access_install))
        await(app.getString(R.string.step_access_store_missing))
    }

    @Test
    fun alertSwitchesAreKeptAndRefusedNotificationsOfferTheSettings() {
        launch()
        await(app.getString(R.string.alerts_card_title))
        tap(compose.onNodeWithTag("alerts_glucose_switch"))
        // Glucose alerts read false after a single tap, while the basal reminder keeps its true
        // value untouched.
        assertFalse(AlertPreferences(app).glucoseAlerts)
        assertTrue(AlertPreferences(app).basalReminder)
        click(app.getString(R.string.alerts_allow))
        // The system's permission dialog, answered No.
        HealthConnectStandIn.answerPermissionRequest(activity, allow = emptySet())
        click(app.getString(R.string.alerts_open_settings))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    private companion object {
        /**
         * Used both by the Compose waits and by tearDown's wait for DataStore writes.
         */
        const val TIMEOUT = 30_000L
    }
}
