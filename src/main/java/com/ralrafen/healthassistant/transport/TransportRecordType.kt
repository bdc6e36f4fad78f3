/*
 * Lists the health record kinds a transport payload can carry, each written to JSON under its
 * SerialName.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON carries the SerialName strings, not the constant names; HRV_RECORD, for example, is written
 * as HeartRateVariabilityRmssdRecord. Renaming a constant leaves the JSON unchanged, but editing a
 * SerialName changes what is written and read.
 */
@Serializable
enum class TransportRecordType {
    @SerialName("StepsRecord")
    STEPS_RECORD,
    @SerialName("HeartRateRecord")
    HEART_RATE_RECORD,
    @SerialName("OxygenSaturationRecord")
    OXYGEN_SATURATION_RECORD,
    @SerialName("HeartRateVariabilityRmssdRecord")
    HRV_RECORD,
    @SerialName("SleepSessionRecord")
    SLEEP_SESSION_RECORD,
    @SerialName("ExerciseSessionRecord")
    EXERCISE_SESSION_RECORD,
    @SerialName("WeightRecord")
    WEIGHT_RECORD,
    @SerialName("RestingHeartRateRecord")
    RESTING_HEART_RATE_RECORD,
    @SerialName("BloodPressureRecord")
    BLOOD_PRESSURE_RECORD,
    @SerialName("BodyTemperatureRecord")
    BODY_TEMPERATURE_RECORD,
    @SerialName("BodyFatRecord")
    BODY_FAT_RECORD,
    @SerialName("LeanBodyMassRecord")
    LEAN_BODY_MASS_RECORD,
    @SerialName("BoneMassRecord")
    BONE_MASS_RECORD,
    @SerialName("BodyWaterMassRecord")
    BODY_WATER_MASS_RECORD,
    @SerialName("BasalMetabolicRateRecord")
    BASAL_METABOLIC_RATE_RECORD
}
