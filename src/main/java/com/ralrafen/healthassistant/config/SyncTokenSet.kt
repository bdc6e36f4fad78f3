/*
 * Holds an immutable map from logical data-type keys to change tokens, and every key and token in
 * it is non-blank because the only construction paths are from and ofCore. from copies the
 * caller's map into an insertion-ordered map and wraps it read-only. The accessors, equality and
 * hashing all delegate to that one snapshot. isComplete checks a set of required keys against the
 * snapshot, by default the five core keys, and the companion's key constants and required sets
 * name the expected entries.
 */
package com.ralrafen.healthassistant.config

import java.util.Collections
import java.util.LinkedHashMap

/**
 * 데이터 종류(논리 키)별 변경 토큰의 불변 스냅샷.
 */
public class SyncTokenSet private constructor(
    private val snapshot: Map<String, String>,
) {
    /**
     * Returns null for a key with no token; a present value is never blank, because from rejects
     * blank tokens.
     */
    public operator fun get(key: String): String? = snapshot[key]

    public fun containsKey(key: String): Boolean = key in snapshot

    public val values: Collection<String>
        get() = Collections.unmodifiableCollection(snapshot.values)

    public val keys: Set<String>
        get() = Collections.unmodifiableSet(snapshot.keys)

    public val entries: Set<Map.Entry<String, String>>
        get() = Collections.unmodifiableSet(snapshot.entries)

    /**
     * Returns the read-only wrapper itself rather than a copy, so any cast-and-mutate attempt
     * throws UnsupportedOperationException.
     */
    public fun asMap(): Map<String, String> = snapshot

    /**
     * 완전성 검증: [requiredKeys]의 **모든** 요소가 비어 있지 않은 토큰을 가져야 함.
     */
    public fun isComplete(requiredKeys: Set<String> = CORE_REQUIRED_KEYS): Boolean =
        requiredKeys.all { key -> !snapshot[key].isNullOrBlank() }

    /**
     * Map equality ignores order, so two sets built from the same pairs in different orders are
     * equal and hash alike, even though they iterate differently.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is SyncTokenSet && snapshot == other.snapshot)

    override fun hashCode(): Int = snapshot.hashCode()

    /**
     * The output includes every token value, not just the keys.
     */
    override fun toString(): String = "SyncTokenSet(tokens=$snapshot)"

    public companion object {
        public const val KEY_STEPS: String = "steps"
        public const val KEY_HEART_RATE: String = "heart_rate"
        public const val KEY_OXYGEN_SATURATION: String = "oxygen_saturation"
        public const val KEY_SLEEP: String = "sleep"
        public const val KEY_EXERCISE: String = "exercise"

        public const val KEY_BODY_FAT: String = "body_fat"
        public const val KEY_LEAN_BODY_MASS: String = "lean_body_mass"
        public const val KEY_BONE_MASS: String = "bone_mass"
        public const val KEY_BODY_WATER_MASS: String = "body_water_mass"
        public const val KEY_WEIGHT: String = "weight"
        public const val KEY_RESTING_HEART_RATE: String = "resting_heart_rate"

        /**
         * A set built by ofCore lacks hrv, weight and resting_heart_rate, so
         * isComplete(ACTIVE_REQUIRED_KEYS) returns false for it while isComplete() returns true.
         */
        public const val KEY_HRV: String = "hrv"

        public const val KEY_BASAL_METABOLIC_RATE: String = "basal_metabolic_rate"

        public const val KEY_BODY_TEMPERATURE: String = "body_temperature"

        public const val KEY_BLOOD_PRESSURE: String = "blood_pressure"

        /** 코어 5종(걸음 수 / 심박 / SpO₂ / 수면 / 운동). [isComplete]의 기본 요구 집합. */
        public val CORE_REQUIRED_KEYS: Set<String> =
            setOf(KEY_STEPS, KEY_HEART_RATE, KEY_OXYGEN_SATURATION, KEY_SLEEP, KEY_EXERCISE)

        /**
         * 코어 + HRV + 체중 + 안정 시 심박.
         */
        public val ACTIVE_REQUIRED_KEYS: Set<String> =
            CORE_REQUIRED_KEYS +
                KEY_HRV +
                KEY_WEIGHT +
                KEY_RESTING_HEART_RATE

        /**
         * 방어적 복사. 공백 키나 공백 토큰 값은 [IllegalArgumentException]으로 거부한다.
         */
        public fun from(tokens: Map<String, String>): SyncTokenSet {
            // LinkedHashMap keeps the caller's iteration order, so input ordered steps then sleep
            // yields keys, values and entries in that same order.
            val snapshot =
                LinkedHashMap<String, String>(tokens.size).apply {
                    for ((key, value) in tokens) {
                        // Validation runs per entry during the copy, so the first blank key or
                        // token aborts with IllegalArgumentException and no SyncTokenSet is
                        // created.
                        require(key.isNotBlank()) { "SyncTokenSet logical key must not be blank" }
                        require(value.isNotBlank()) { "SyncTokenSet token value for key '$key' must not be blank" }
                        put(key, value)
                    }
                }
            // Only the read-only wrapper escapes, so later changes to the caller's map don't reach
            // the snapshot and holders cannot alter it.
            return SyncTokenSet(Collections.unmodifiableMap(snapshot))
        }

        /**
         * The result always holds exactly the five core keys with non-blank tokens, so it passes
         * the default isComplete; any blank argument throws through from.
         */
        public fun ofCore(
            steps: String,
            heartRate: String,
            oxygenSaturation: String,
            sleep: String,
            exercise: String,
        ): SyncTokenSet =
            from(
                mapOf(
                    KEY_STEPS to steps,
                    KEY_HEART_RATE to heartRate,
                    KEY_OXYGEN_SATURATION to oxygenSaturation,
                    KEY_SLEEP to sleep,
                    KEY_EXERCISE to exercise,
                ),
            )
    }
}
