package com.ralrafen.healthassistant.healthconnect

import androidx.health.connect.client.HealthConnectClient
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
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

/**
 * Count-only scan of the last [WINDOW] of data in Health Connect, per supported type. It derives a
 * [HealthDataInventory] from record counts, per-origin counts and latest timestamps only.
 *
 * A type whose READ permission is not in the granted set is marked [InventoryEntry.permissionMissing]
 * without an API call. The scan covers the whole `[start, now]` window with no data origin filter.
 *
 * Each type is read in pages of [PAGE_SIZE] records, capped at [MAX_PAGES] pages. Above that the read is
 * [InventoryEntry.capped] and the timestamp is the latest of what was scanned before the cap.
 */
class HealthConnectInventoryReader(
    private val client: HealthConnectClient,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Builds the inventory over the last [WINDOW]. Never performs a write. Per-type failures
     * degrade to count 0 / unknown timestamp rather than failing the whole scan; a type with no
     * granted READ permission yields [InventoryEntry.permissionMissing] with no API call.
     */
    suspend fun read(grantedPermissions: Set<String>): HealthDataInventory {
        // Start and end are taken once, so every type shares the same window. For example, with
        // end at now, start is exactly 7 days earlier.
        val end = clock.instant()
        val start = end.minus(WINDOW)

        // The when is the lambda's result, so it must cover every enum constant, and a new type
        // will not compile without a branch. Types are read one after another, and entries keep
        // the enum's declaration order.
        val entries = InventoryRecordType.values().map { type ->
            when (type) {
                // Interval records such as steps, sleep, heart rate and exercise are dated by
                // endTime. Point-in-time records are dated by time.
                InventoryRecordType.STEPS -> countType(type, StepsRecord::class, grantedPermissions, start, end) { it.endTime }
                InventoryRecordType.SLEEP -> countType(type, SleepSessionRecord::class, grantedPermissions, start, end) { it.endTime }
                InventoryRecordType.HEART_RATE -> countType(type, HeartRateRecord::class, grantedPermissions, start, end) { it.endTime }
                InventoryRecordType.RESTING_HEART_RATE -> countType(type, RestingHeartRateRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.HRV -> countType(type, HeartRateVariabilityRmssdRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.SPO2 -> countType(type, OxygenSaturationRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.WEIGHT -> countType(type, WeightRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.EXERCISE -> countType(type, ExerciseSessionRecord::class, grantedPermissions, start, end) { it.endTime }
                InventoryRecordType.BODY_FAT -> countType(type, BodyFatRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.BLOOD_PRESSURE -> countType(type, BloodPressureRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.BODY_TEMPERATURE -> countType(type, BodyTemperatureRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.LEAN_BODY_MASS -> countType(type, LeanBodyMassRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.BONE_MASS -> countType(type, BoneMassRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.BODY_WATER_MASS -> countType(type, BodyWaterMassRecord::class, grantedPermissions, start, end) { it.time }
                InventoryRecordType.BASAL_METABOLIC_RATE -> countType(type, BasalMetabolicRateRecord::class, grantedPermissions, start, end) { it.time }
            }
        }
        return HealthDataInventory(entries, windowStart = start, windowEnd = end)
    }

    /** Counts records of [T] in the window, skipping entirely when its READ permission is absent. */
    private suspend fun <T : Record> countType(
        type: InventoryRecordType,
        recordClass: KClass<T>,
        grantedPermissions: Set<String>,
        start: Instant,
        end: Instant,
        timeOf: (T) -> Instant,
    ): InventoryEntry {
        // No READ permission for this type: skip the API call entirely.
        if (HealthPermission.getReadPermission(recordClass) !in grantedPermissions) {
            return InventoryEntry(type = type, permissionMissing = true)
        }
        return try {
            var count = 0
            val originCounts = mutableMapOf<String, Int>()
            var maxTime: Instant? = null
            var pages = 0
            var pageToken: String? = null
            var truncated = false
            do {
                val response = client.readRecords(
                    ReadRecordsRequest(
                        recordType = recordClass,
                        timeRangeFilter = TimeRangeFilter.between(start, end),
                        pageSize = PAGE_SIZE,
                        pageToken = pageToken,
                    ),
                )
                response.records.forEach { record ->
                    count++
                    val t = timeOf(record)
                    // The latest time is tracked over every record, so no ordering of records
                    // within or across pages is relied on.
                    if (maxTime == null || t.isAfter(maxTime)) maxTime = t
                    // Records per origin package.
                    val pkg = record.metadata.dataOrigin.packageName
                    originCounts[pkg] = (originCounts[pkg] ?: 0) + 1
                }
                // A token that is empty or equal to the one just sent counts as no further page.
                // Re-sending the same token would fetch the same page forever.
                val next = response.pageToken.takeIf { !it.isNullOrEmpty() && it != pageToken }
                // Cleared first so the loop ends unless a next token is accepted below.
                pageToken = null
                pages++
                if (next != null) {
                    // With PAGE_SIZE 1000 and MAX_PAGES 5, at most 5,000 records are counted.
                    // Records beyond that are not counted, so count is a lower bound whenever
                    // capped is true.
                    if (pages >= MAX_PAGES) {
                        truncated = true
                    } else {
                        pageToken = next
                    }
                }
            } while (pageToken != null)
            // originCounts is copied, so later changes to the working map cannot reach the
            // returned entry.
            InventoryEntry(
                type = type,
                count = count,
                capped = truncated,
                latestTime = maxTime,
                origins = originCounts.toMap(),
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation reaches the caller instead of being caught below
            // and turned into an unreadable entry.
            throw e
        } catch (e: SecurityException) {
            // Treated the same as a missing READ permission.
            InventoryEntry(type = type, permissionMissing = true)
        } catch (e: Exception) {
            // Any other failure marks the type unreadable rather than denied.
            InventoryEntry(type = type, readFailed = true)
        }
    }

    companion object {
        val WINDOW: Duration = Duration.ofDays(7)
        const val PAGE_SIZE = 1_000
        /**
         * Caps the API calls at 5 per type, so one scan makes at most 5 × 15 = 75 calls.
         */
        const val MAX_PAGES = 5
    }
}
