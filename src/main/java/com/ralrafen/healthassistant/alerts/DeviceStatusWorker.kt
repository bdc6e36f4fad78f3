package com.ralrafen.healthassistant.alerts

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.network.BackendUrlValidator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Background poll of GET /api/device/status (bearer). Runs ~every 15 min, network-constrained,
 * caches the payload for the widget, feeds AlertDecider, and fires any due notification it
 * determines. No-op when there is no backend bearer token.
 */
class DeviceStatusWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as HealthAssistantApplication
        val container = app.appContainer
        val token = container.secretStore.getSecret("backend_bearer_token")
        if (token.isNullOrBlank()) {
            // Without a bearer token the device-status route cannot authenticate. Silent no-op.
            return Result.success()
        }

        val config = container.configRepository.getConfig()
        val baseUrl = config.backendBaseUrl
        val prefs = AlertPreferences(applicationContext)

        // Any fetch failure, including a rejected URL, a non-2xx response or a missing body, ends
        // the run as success rather than retry, so WorkManager applies no backoff and the periodic
        // schedule tries again.
        val body = try {
            fetch(baseUrl, token, container.networkPolicy.allowHttp)
        } catch (e: Exception) {
            null
        } ?: return Result.success()
        // A payload that fails to parse returns before the cache is written, so the widget keeps
        // showing the last good status.
        val status = try {
            DeviceStatusJson.parse(body)
        } catch (e: Exception) {
            return Result.success()
        }

        // Cache the payload so the widget renders from local data without a network call.
        prefs.lastStatusJson = DeviceStatusJson.encode(status)
        prefs.lastStatusAtMs = System.currentTimeMillis()
        GlucoseWidgetProvider.updateAll(applicationContext)

        val now = System.currentTimeMillis()
        val decision = AlertDecider.decide(
            status,
            prefs.glucoseAlerts,
            prefs.basalReminder,
            prefs.lastGlucoseAlert,
            prefs.lastGlucoseAlertAtMs,
            prefs.basalNotifiedFor,
            now,
        )

        // On Android 8+ a notification posted to a missing channel is dropped, so channels are
        // ensured before either show call.
        AlertNotifier.ensureChannels(applicationContext)
        decision.glucoseAlert?.let {
            AlertNotifier.showGlucose(applicationContext, it, status.glucose)
            // The alert and its time are stored because the next run passes them back to
            // AlertDecider.
            prefs.lastGlucoseAlert = it
            prefs.lastGlucoseAlertAtMs = now
        } ?: run {
            // Condition cleared (back in range): reset so the next excursion re-notifies.
            if (status.glucose.alert == null) {
                // This only clears when the payload itself has no alert; if the decider held back
                // an alert that is still active, the record stays.
                prefs.lastGlucoseAlert = null
            }
        }
        if (decision.basalDue) {
            AlertNotifier.showBasal(applicationContext)
            // Keyed by the payload's dateLocal, which the next run passes back to AlertDecider.
            prefs.basalNotifiedFor = status.basal.dateLocal
        }
        return Result.success()
    }

    /** Blocking OkHttp GET on the IO dispatcher; null on a non-2xx response or missing body. */
    private suspend fun fetch(baseUrl: String, token: String, allowCleartext: Boolean): String? =
        withContext(Dispatchers.IO) {
            val base = BackendUrlValidator.validateAndParse(baseUrl, allowCleartext)
            val url = base.newBuilder()
                .addPathSegment("api")
                .addPathSegment("device")
                .addPathSegment("status")
                .build()
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            // use closes the response on every path, including the early null return.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                response.body?.string()
            }
        }

    companion object {
        /**
         * Separate names keep runNow's REPLACE from touching the periodic work.
         */
        const val UNIQUE_WORK_NAME = "vitaritmo_device_status"
        private const val NOW_WORK_NAME = "vitaritmo_device_status_now"

        // 20 s connect and read timeouts for the background poll.
        private val client: OkHttpClient by lazy {
            // Created on first fetch and shared by every run in the process, so OkHttp's
            // connection pool is reused.
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        /**
         * With CONNECTED, the run waits for a network instead of starting and failing offline.
         */
        private val constraints: Constraints
            get() = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        /** (Re)schedule the ~15-min background poll. Idempotent (KEEP). */
        fun schedule(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval.
            val request = PeriodicWorkRequestBuilder<DeviceStatusWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an existing schedule as it is, so calling this on every start never
            // pushes the next run back.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }

        /** One immediate refresh. Replaces a pending run. */
        fun runNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<DeviceStatusWorker>()
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(NOW_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
