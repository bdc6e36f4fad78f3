package com.ralrafen.healthassistant.healthconnect.mappers

/**
 * Shared, mapper-level plausibility bounds for individual measurement values.
 *
 * These are sanity-validity limits applied to a single record's measured value before it is
 * converted to a canonical upsert operation.
 */
object MeasurementBounds {

    // Body composition: plausible adult human body-fat percentage (0.0–100.0; keep minimum non-zero).
    const val BODY_FAT_MIN = 1.0
    /**
     * The 80.0 ceiling is narrower than the full 0.0–100.0 percentage scale.
     */
    const val BODY_FAT_MAX = 80.0

    // Body composition: plausible on-scale fat-free / lean mass in kilograms (and water/bone share
    // the same physical-plausibility intent; bone has a much lower floor).
    const val LEAN_MASS_MIN_KG = 5.0
    const val LEAN_MASS_MAX_KG = 250.0
    const val WATER_MASS_MIN_KG = 5.0
    const val WATER_MASS_MAX_KG = 200.0
    /**
     * Bone uses a much lower floor than lean or water mass.
     */
    const val BONE_MASS_MIN_KG = 0.3
    const val BONE_MASS_MAX_KG = 20.0

    // Body temperature: plausible skin/body temperature in degrees Celsius.
    const val TEMPERATURE_MIN_C = 25.0
    /**
     * These are Celsius bounds. A Fahrenheit reading such as 98.6 would fall outside them.
     */
    const val TEMPERATURE_MAX_C = 45.0

    // Basal metabolic rate: plausible human BMR in kcal/day (sanity floor/ceiling, not clinical).
    const val BMR_MIN_KCAL = 300.0
    const val BMR_MAX_KCAL = 6000.0

    // Blood pressure: plausible clinical systolic/diastolic mmHg bounds.
    const val SYSTOLIC_MIN = 40.0
    /**
     * The systolic and diastolic ranges overlap, so these bounds alone do not ensure that systolic
     * exceeds diastolic.
     */
    const val SYSTOLIC_MAX = 300.0
    const val DIASTOLIC_MIN = 20.0
    const val DIASTOLIC_MAX = 200.0
}
