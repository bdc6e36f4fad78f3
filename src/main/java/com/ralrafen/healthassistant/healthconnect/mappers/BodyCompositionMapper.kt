/*
 * Validates four single-value body measurements and wraps each accepted one as an instant upsert
 * operation. Each public mapper only picks out its record's type, metadata, time, offset, value in
 * a fixed unit and pair of bounds, then hands them to single. As a result every record type goes
 * through the same ordered checks: origin skip, blank ID, non-finite value, then inclusive range.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.UpsertOperation
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Mappers for the scalar body-composition record types — lean body mass, bone mass, body water
 * mass, and basal metabolic rate. Each is an instant record with one load-bearing mass /
 * power field.
 *
 * Bounds are physiological plausibility: lean body mass 5–250 kg, bone mass 0.3–20 kg,
 * body water mass 5–200 kg, BMR 300–6000 kcal/day.
 */
object BodyCompositionMapper {

    /**
     * Shared validation path that returns on the first failing check, so a record from a skipped
     * origin is reported as Skipped even if its ID or value is also invalid.
     */
    private fun single(
        recordType: TransportRecordType,
        metadata: Metadata,
        time: Instant,
        zoneOffset: ZoneOffset?,
        field: String,
        value: Double,
        min: Double,
        max: Double,
    ): MappingResult<UpsertOperation> {
        HealthConnectOrigins.skipReason(metadata.dataOrigin.packageName)?.let {
            return MappingResult.Skipped(it)
        }
        if (metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }
        // NaN and infinities are caught here so they get their own message instead of the
        // out-of-bounds one, although NaN would fail the range test as well.
        if (!value.isFinite()) {
            return MappingResult.Rejected("${recordType.name} value is not finite: $value")
        }
        // The range is inclusive at both ends, so a value equal to min or max is accepted;
        // messages use the enum constant name, reading like "BONE_MASS_RECORD out of bounds: ...".
        if (value !in min..max) {
            return MappingResult.Rejected(
                "${recordType.name} out of bounds: $value (must be $min..$max)"
            )
        }
        return MappingResult.Success(
            instantOperation(
                recordType = recordType,
                metadata = metadata,
                time = time,
                zoneOffset = zoneOffset,
                fields = buildJsonObject { put(field, value) },
            ),
        )
    }

    /**
     * Three mass mappers share the field key mass_kg, so consumers must tell them apart by record
     * type, not by field name.
     */
    fun mapLeanBodyMass(record: LeanBodyMassRecord): MappingResult<UpsertOperation> =
        single(
            TransportRecordType.LEAN_BODY_MASS_RECORD, record.metadata, record.time,
            record.zoneOffset, "mass_kg", record.mass.inKilograms, MeasurementBounds.LEAN_MASS_MIN_KG, MeasurementBounds.LEAN_MASS_MAX_KG,
        )

    fun mapBoneMass(record: BoneMassRecord): MappingResult<UpsertOperation> =
        single(
            TransportRecordType.BONE_MASS_RECORD, record.metadata, record.time,
            record.zoneOffset, "mass_kg", record.mass.inKilograms, MeasurementBounds.BONE_MASS_MIN_KG, MeasurementBounds.BONE_MASS_MAX_KG,
        )

    fun mapBodyWaterMass(record: BodyWaterMassRecord): MappingResult<UpsertOperation> =
        single(
            TransportRecordType.BODY_WATER_MASS_RECORD, record.metadata, record.time,
            record.zoneOffset, "mass_kg", record.mass.inKilograms, MeasurementBounds.WATER_MASS_MIN_KG, MeasurementBounds.WATER_MASS_MAX_KG,
        )

    /**
     * The rate is converted to kilocalories per day before both the bound check and the stored
     * kcal_per_day field.
     */
    fun mapBasalMetabolicRate(
        record: BasalMetabolicRateRecord,
    ): MappingResult<UpsertOperation> =
        single(
            TransportRecordType.BASAL_METABOLIC_RATE_RECORD, record.metadata, record.time,
            record.zoneOffset, "kcal_per_day", record.basalMetabolicRate.inKilocaloriesPerDay,
            MeasurementBounds.BMR_MIN_KCAL, MeasurementBounds.BMR_MAX_KCAL,
        )
}
