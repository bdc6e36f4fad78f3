/*
 * Keeps a fixed table of seven optional Health Connect measurement streams. Each entry pairs a
 * key, a record class name, a display label, a read permission, a record class, a transport type
 * and a reader lambda. Callers look a stream up by key, or pass a granted-permission set to
 * grantedIn to get the streams they may read. Live grants come from the probe that
 * grantedPermissionsOf builds. safeGranted wraps such a probe so that a failure becomes an empty
 * set, and grantedIn then returns no streams.
 */
package com.ralrafen.healthassistant.sync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.transport.TransportRecordType
import java.util.concurrent.CancellationException

/**
 * The registry of OPTIONAL measurement streams (body composition / vitals).
 * Each stream is gated on its read permission being granted.
 */
object OptionalMeasurementStreams {

    /**
     * List order sets the order of grantedIn's result. byKey returns the first match, so every key
     * must stay unique. Each lambda forwards the start, end and emit arguments unchanged to the
     * reader method that matches its record type.
     */
    val ALL: List<OptionalMeasurementStream> = listOf(
        OptionalMeasurementStream(
            "blood_pressure", "BloodPressureRecord", "Blood pressure",
            HealthPermission.getReadPermission(BloodPressureRecord::class),
            BloodPressureRecord::class, TransportRecordType.BLOOD_PRESSURE_RECORD,
            { reader, start, end, emit -> reader.readBloodPressure(start, end, emit) },
        ),
        OptionalMeasurementStream(
            "body_temperature", "BodyTemperatureRecord", "Body temperature",
            HealthPermission.getReadPermission(BodyTemperatureRecord::class),
            BodyTemperatureRecord::class, TransportRecordType.BODY_TEMPERATURE_RECORD,
            { reader, start, end, emit -> reader.readBodyTemperature(start, end, emit) },
        ),
        OptionalMeasurementStream(
            "body_fat", "BodyFatRecord", "Body fat",
            HealthPermission.getReadPermission(BodyFatRecord::class),
            BodyFatRecord::class, TransportRecordType.BODY_FAT_RECORD,
            { reader, start, end, emit -> reader.readBodyFat(start, end, emit) },
        ),
        OptionalMeasurementStream(
            "lean_body_mass", "LeanBodyMassRecord", "Lean body mass",
            HealthPermission.getReadPermission(LeanBodyMassRecord::class),
            LeanBodyMassRecord::class, TransportRecordType.LEAN_BODY_MASS_RECORD,
            { reader, start, end, emit -> reader.readLeanBodyMass(start, end, emit) },
        ),
        OptionalMeasurementStream(
            "bone_mass", "BoneMassRecord", "Bone mass",
            HealthPermission.getReadPermission(BoneMassRecord::class),
            BoneMassRecord::class, TransportRecordType.BONE_MASS_RECORD,
            { reader, start, end, emit -> reader.readBoneMass(start, end, emit) },
        ),
        OptionalMeasurementStream(
            "body_water_mass", "BodyWaterMassRecord", "Body water mass",
            HealthPermission.getReadPermission(BodyWaterMassRecord::class),
            BodyWaterMassRecord::class, TransportRecordType.BODY_WATER_MASS_RECORD,
            { reader, start, end, emit -> reader.readBodyWaterMass(start, end, emit) },
        ),
        OptionalMeasurementStream(
            "basal_metabolic_rate", "BasalMetabolicRateRecord", "Basal metabolic rate",
            HealthPermission.getReadPermission(BasalMetabolicRateRecord::class),
            BasalMetabolicRateRecord::class, TransportRecordType.BASAL_METABOLIC_RATE_RECORD,
            { reader, start, end, emit -> reader.readBasalMetabolicRate(start, end, emit) },
        ),
    )

    /**
     * Linear scan over ALL that returns null for an unknown key. For example, "steps" gives null.
     * The match is case-sensitive, so "Body_Fat" also gives null while "body_fat" finds the third
     * entry.
     */
    fun byKey(key: String): OptionalMeasurementStream? =
        ALL.firstOrNull { it.key == key }

    /**
     * True only for the seven keys in ALL. For example, "bone_mass" is true and "" is false.
     */
    fun isOptionalKey(key: String): Boolean = byKey(key) != null

    // The streams whose read permission is in the granted set.
    fun grantedIn(grantedPermissions: Set<String>): List<OptionalMeasurementStream> =
        ALL.filter { grantedPermissions.contains(it.permission) }

    // A probe reading the LIVE grants, narrowed to the measurement permissions.
    fun grantedPermissionsOf(client: HealthConnectClient): suspend () -> Set<String> = {
        HealthConnectPermissions.filterMeasurementGranted(
            client.permissionController.getGrantedPermissions()
        )
    }

    // FAIL-CLOSED: a thrown probe yields the empty set, so the measurement
    // streams gate off; cancellation still propagates.
    suspend fun safeGranted(probe: suspend () -> Set<String>): Set<String> =
        try {
            // The probe may suspend, for example the one from grantedPermissionsOf, which queries
            // the permission controller and then filters the result.
            probe()
        } catch (e: CancellationException) {
            // Coroutine cancellation uses this exception type. Without this rethrow, the generic
            // catch below would swallow cancellation and return an empty set.
            throw e
        } catch (e: Exception) {
            // Any other Exception collapses to no grants, so grantedIn(emptySet()) yields an empty
            // list. Throwables that are not Exceptions are not caught here.
            emptySet()
        }
}
