/*
 * Stand-in for the Health Connect provider. connect-testing's FakeHealthConnectClient and
 * FakePermissionController hold the records and grants; the shadows below make that client the
 * one HealthConnectClient.getSdkStatus/getOrCreate hand the app under Robolectric (registered in
 * src/test/resources/robolectric.properties), and answerPermissionRequest plays Health Connect's
 * permission screen. The served fake falls short in one place, mended in its shadow below: the
 * start it stores for the token that getChanges hands out is the old start plus its page size, so
 * from the second changes read on every later change fell before it; here that token goes on after
 * the last change returned, as a provider's does.
 */
package com.ralrafen.healthassistant.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import kotlin.coroutines.Continuation
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The run's Health Connect: fresh before each test (see [StandInsPlugin]), with nothing granted.
 * Insert records through [client]; grant and revoke through [permissionController].
 */
object HealthConnectStandIn {
    /** What getSdkStatus reports; getOrCreate refuses the client unless SDK_AVAILABLE. */
    @Volatile var sdkStatus = HealthConnectClient.SDK_AVAILABLE

    /** Status of every Health Connect feature, background reading included. */
    @Volatile var featureStatus = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    lateinit var permissionController: FakePermissionController
        private set
    lateinit var client: FakeHealthConnectClient
        private set

    init {
        reset()
    }

    fun reset() {
        sdkStatus = HealthConnectClient.SDK_AVAILABLE
        featureStatus = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        permissionController = FakePermissionController(grantAll = false)
        client = FakeHealthConnectClient(permissionController = permissionController)
    }

    /**
     * Answers the permission request [activity] has pending, as Health Connect's screen would:
     * grants the requested permissions in [allow] (all when null) and returns each requested
     * permission's grant state as the screen's result. Returns the requested permissions now granted.
     */
    fun answerPermissionRequest(activity: Activity, allow: Set<String>? = null): Set<String> {
        val request = shadowOf(activity).nextStartedActivityForResult?.intent
        check(request?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) { "No permission request is pending" }
        val asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        permissionController.grantPermissions(asked.filter { allow == null || it in allow }.toSet())
        val granted = runBlocking { permissionController.getGrantedPermissions() }
        val results = IntArray(asked.size) {
            if (asked[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val result = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        return asked.filter { it in granted }.toSet()
    }
}

/** Kotlin callers reach the (Context, String) forms through their default-argument bridges. */
@Implements(value = HealthConnectClient.Companion::class, isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectStandIn.sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        when (HealthConnectStandIn.sdkStatus) {
            HealthConnectClient.SDK_AVAILABLE -> HealthConnectStandIn.client
            HealthConnectClient.SDK_UNAVAILABLE -> throw UnsupportedOperationException("SDK version too low or running in a profile")
            else -> throw IllegalStateException("Service not available")
        }
}

/** The fake reports every feature unavailable; the provider here has them as [HealthConnectStandIn.featureStatus] says. */
@Implements(value = FakeHealthConnectClient::class, isInAndroidSdk = false)
class ShadowFakeHealthConnectClient {
    @RealObject private lateinit var fake: FakeHealthConnectClient

    /**
     * The fake reads its change log for the token; the token handed on starts after the last change
     * returned (the next page's first), or after the last change made when no page is left.
     */
    @Implementation
    fun getChanges(changesToken: String, continuation: Continuation<ChangesResponse>): Any? {
        val response = reflector(FakeClient::class.java, fake).getChanges(changesToken, continuation) as ChangesResponse
        val tokens = ReflectionHelpers.getField<MutableMap<String, Any>>(fake, "tokens")
        // An answer that the fake's overrides gave holds a token of their own.
        val info = tokens[response.nextChangesToken] ?: return response
        val start = if (response.hasMore) {
            ReflectionHelpers.getField<Map<Long, Change>>(fake, "timeToChanges").entries.first { it.value === response.changes.last() }.key + 1
        } else {
            ReflectionHelpers.getField<Long>(fake, "timeToChangesLastKey") + 1
        }
        val types = ReflectionHelpers.getField<Set<*>>(info, "recordTypes")
        val next = ReflectionHelpers.callInstanceMethod<String>(fake, "generateNewToken", from(Long::class.javaPrimitiveType, start), from(Set::class.java, types))
        tokens[next] = ReflectionHelpers.callConstructor(info.javaClass, from(Long::class.javaPrimitiveType, start), from(Set::class.java, types), from(Boolean::class.javaPrimitiveType, false))
        return ChangesResponse(response.changes, next, response.hasMore, response.changesTokenExpired)
    }

    @Implementation
    fun getFeatures(): HealthConnectFeatures = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int): Int = HealthConnectStandIn.featureStatus
    }
}

@ForType(FakeHealthConnectClient::class)
interface FakeClient {
    @Direct fun getChanges(changesToken: String, continuation: Continuation<ChangesResponse>): Any?
}
