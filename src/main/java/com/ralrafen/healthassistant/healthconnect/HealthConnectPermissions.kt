/*
 * Defines the Health Connect read permissions the app asks for, grouped two ways. Core and
 * measurement types together make up the requested set, while scalar and event types split the
 * core set, with sleep and exercise sessions as the only event types. Each filter intersects a
 * granted set with one group, so callers can tell which parts of their work are allowed.
 */
package com.ralrafen.healthassistant.healthconnect

import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord

object HealthConnectPermissions {
    /**
     * Eight types; this set and MEASUREMENT_PERMISSIONS share no entry.
     */
    val CORE_PERMISSIONS: Set<String> =
        setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(OxygenSaturationRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        )

    /**
     * Seven body-measurement types, none of them in the scalar or event groups. A grant here never
     * shows up in filterScalarGranted or filterEventGranted.
     */
    val MEASUREMENT_PERMISSIONS: Set<String> =
        setOf(
            HealthPermission.getReadPermission(BloodPressureRecord::class),
            HealthPermission.getReadPermission(BodyTemperatureRecord::class),
            HealthPermission.getReadPermission(BodyFatRecord::class),
            HealthPermission.getReadPermission(LeanBodyMassRecord::class),
            HealthPermission.getReadPermission(BoneMassRecord::class),
            HealthPermission.getReadPermission(BodyWaterMassRecord::class),
            HealthPermission.getReadPermission(BasalMetabolicRateRecord::class),
        )

    /**
     * Fifteen permissions, since the two sets are disjoint; BACKGROUND_READ_PERMISSION is not part
     * of this set.
     */
    val REQUESTED_PERMISSIONS: Set<String> = CORE_PERMISSIONS + MEASUREMENT_PERMISSIONS

    /**
     * CORE_PERMISSIONS without sleep and exercise sessions; together with EVENT_PERMISSIONS it
     * covers the core set exactly.
     */
    val SCALAR_PERMISSIONS: Set<String> =
        setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(OxygenSaturationRecord::class),
            HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        )

    /**
     * The two session types of the core set.
     */
    val EVENT_PERMISSIONS: Set<String> =
        setOf(
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        )

    /**
     * Held as a raw string rather than built through HealthPermission, and kept out of
     * REQUESTED_PERMISSIONS.
     */
    val BACKGROUND_READ_PERMISSION = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    val BACKGROUND_PERMISSIONS: Set<String> = setOf(BACKGROUND_READ_PERMISSION)

    /**
     * The contract takes the permissions to ask for and yields the granted ones, which is the
     * input the filter functions below expect.
     */
    fun createPermissionRequestContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    /**
     * Each filter keeps only the granted permissions inside one group and drops all others. An
     * empty result means nothing in that group was granted.
     */
    fun filterCoreGranted(grantedPermissions: Set<String>): Set<String> =
        grantedPermissions.intersect(CORE_PERMISSIONS)

    fun filterMeasurementGranted(grantedPermissions: Set<String>): Set<String> =
        grantedPermissions.intersect(MEASUREMENT_PERMISSIONS)

    fun filterScalarGranted(grantedPermissions: Set<String>): Set<String> =
        grantedPermissions.intersect(SCALAR_PERMISSIONS)

    fun filterEventGranted(grantedPermissions: Set<String>): Set<String> =
        grantedPermissions.intersect(EVENT_PERMISSIONS)

    fun filterBackgroundGranted(grantedPermissions: Set<String>): Set<String> =
        grantedPermissions.intersect(BACKGROUND_PERMISSIONS)
}
