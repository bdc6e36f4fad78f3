package com.ralrafen.healthassistant.healthconnect

/** The bounded Health Connect type set covered by the inventory. */
enum class InventoryRecordType {
    STEPS,
    SLEEP,
    HEART_RATE,
    RESTING_HEART_RATE,
    HRV,
    SPO2,
    WEIGHT,
    EXERCISE,
    BODY_FAT,
    BLOOD_PRESSURE,
    BODY_TEMPERATURE,
    LEAN_BODY_MASS,
    BONE_MASS,
    BODY_WATER_MASS,
    BASAL_METABOLIC_RATE,
}
