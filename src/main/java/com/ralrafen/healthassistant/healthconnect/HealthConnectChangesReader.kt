package com.ralrafen.healthassistant.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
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
import androidx.health.connect.client.request.ChangesTokenRequest

import com.ralrafen.healthassistant.config.SyncTokenSet
import com.ralrafen.healthassistant.healthconnect.mappers.BloodPressureRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.BodyCompositionMapper
import com.ralrafen.healthassistant.healthconnect.mappers.BodyFatRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.BodyTemperatureRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.ExerciseSessionRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.HeartRateRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.HeartRateVariabilityRmssdRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.MappingResult
import com.ralrafen.healthassistant.healthconnect.mappers.OxygenSaturationRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.RestingHeartRateRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.SleepSessionRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.StepsRecordMapper
import com.ralrafen.healthassistant.healthconnect.mappers.WeightRecordMapper
import com.ralrafen.healthassistant.transport.DeleteOperation
import com.ralrafen.healthassistant.transport.TransportOperation
import com.ralrafen.healthassistant.transport.TransportRecordType

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.reflect.KClass

/**
 * Bounded Changes token/page reader.
 *
 * The [StreamDrainResult.Success] token is a candidate only; this reader
 * never commits a token itself.
 */
class HealthConnectChangesReader(
    private val client: HealthConnectClient,
) {

    /**
     * Bounds applied per stream drain. Exceeding either one ends the drain with ProtocolFailure
     * and no candidate token.
     */
    companion object {
        /** Maximum getChanges pages we will fetch for a single stream. */
        const val MAX_CHANGES_PAGES_PER_TYPE = 1000

        /**
         * Maximum deletion record ID length.
         * Deletion recordIds exceeding this are rejected as protocol failures.
         */
        const val MAX_RECORD_ID_LENGTH = 128
    }

    /**
     * Seeds one changes token for one [recordClass].
     *
     * @throws IOException if the Health Connect call fails; unexpected
     *   exceptions are wrapped in an [IOException].
     * @throws SecurityException if a required permission is revoked.
     * @throws CancellationException if the coroutine is cancelled.
     */
    suspend fun acquireChangesTokenForType(recordClass: KClass<out Record>): String {
        // CancellationException must be caught before Exception. Otherwise coroutine cancellation
        // would be wrapped as an IOException and no longer act as cancellation. SecurityException
        // is a RuntimeException, so it also needs its own clause to escape the wrapper.
        return try {
            client.getChangesToken(ChangesTokenRequest(setOf(recordClass)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            throw e
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException(
                "Health Connect service error while acquiring changes token for " +
                    "${recordClass.simpleName}: ${e.message}",
                e,
            )
        }
    }

    /**
     * Seeds the current changes token for every synced stream type.
     */
    suspend fun acquireCurrentTokens(): SyncTokenSet {
        // Tokens are acquired one after another. Any failure propagates out, so no partial
        // SyncTokenSet is built.
        return SyncTokenSet.from(
            mapOf(
                "steps" to acquireChangesTokenForType(StepsRecord::class),
                "heart_rate" to acquireChangesTokenForType(HeartRateRecord::class),
                "oxygen_saturation" to acquireChangesTokenForType(OxygenSaturationRecord::class),
                "sleep" to acquireChangesTokenForType(SleepSessionRecord::class),
                "exercise" to acquireChangesTokenForType(ExerciseSessionRecord::class),
                "hrv" to acquireChangesTokenForType(HeartRateVariabilityRmssdRecord::class),
                "weight" to acquireChangesTokenForType(WeightRecord::class),
                "resting_heart_rate" to acquireChangesTokenForType(RestingHeartRateRecord::class),
            ),
        )
    }

    /**
     * Drains changes pages for one stream type starting from [startToken].
     *
     * For each page:
     * * Upsert changes are mapped via the record mappers; each result is passed
     *   to [onItem] as an operation, a skipped item or a rejected item.
     * * Deletion changes are mapped to [DeleteOperation] and passed to [onItem].
     * * [StreamDrainResult.TokenExpired] is returned when the server signals
     *   `changesTokenExpired`. The caller must re-seed the stream token.
     *
     * No nextChangesToken is committed inside this method.
     *
     * @param recordClass The Health Connect record class this stream tracks.
     * @param targetRecordType The transport type used for deletions read from
     *   this stream.
     * @param startToken The changes token to resume from.
     * @param onItem Called for each mapped upsert and for each deletion.
     * @return [StreamDrainResult] describing the outcome and the latest token
     *   (or indicating stream expiry). The terminal token is a candidate only.
     */
    suspend fun drainTypeStream(
        recordClass: KClass<out Record>,
        targetRecordType: TransportRecordType,
        startToken: String,
        onItem: suspend (ChangeItem) -> Unit,
    ): StreamDrainResult {
        var token = startToken
        // Seeding with startToken means a later page that hands the start token back counts as a
        // repeat.
        val seenTokens = mutableSetOf(startToken)
        var pages = 0

        do {
            // The counter goes up before the check, so exactly MAX_CHANGES_PAGES_PER_TYPE fetches
            // are allowed. The next attempt, 1001 with the current value, fails.
            pages++
            if (pages > MAX_CHANGES_PAGES_PER_TYPE) {
                return StreamDrainResult.ProtocolFailure(
                    "Exceeded safety bound ($MAX_CHANGES_PAGES_PER_TYPE pages) " +
                        "reading changes for ${recordClass.simpleName}",
                )
            }

            // Same catch order as acquireChangesTokenForType: cancellation, permission and I/O
            // errors pass through unchanged, and only other exceptions are wrapped.
            val response = try {
                client.getChanges(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: SecurityException) {
                throw e
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw IOException(
                    "Health Connect service error while getting changes for " +
                        "${recordClass.simpleName}: ${e.message}",
                    e,
                )
            }

            // Expiry is checked before any change on the page is read, so an expired page delivers
            // no items.
            if (response.changesTokenExpired) {
                return StreamDrainResult.TokenExpired
            }

            // Changes reach onItem in page order. If a later change on the page fails, the earlier
            // ones have already been delivered, but no token is returned for them.
            for (change in response.changes) {
                when (change) {
                    is UpsertionChange -> {
                        val record = change.record
                        // Verify the record type matches what we expect for
                        // this stream to catch misrouting early.
                        if (!recordClass.isInstance(record)) {
                            return StreamDrainResult.ProtocolFailure(
                                "Concrete record type ${record::class.simpleName} does not match stream " +
                                    "record type ${recordClass.simpleName}",
                            )
                        }
                        // Skipped and Rejected results are reported through onItem and do not stop
                        // the drain. Only stream-level problems end it early.
                        when (val result = mapRecord(record)) {
                            is MappingResult.Success -> {
                                onItem(ChangeItem.Operation(result.value))
                            }
                            is MappingResult.Skipped -> {
                                onItem(
                                    ChangeItem.Skipped(
                                        recordId = record.metadata.id,
                                        reason = result.reason,
                                    ),
                                )
                            }
                            is MappingResult.Rejected -> {
                                onItem(
                                    ChangeItem.Rejected(
                                        recordId = record.metadata.id,
                                        reason = result.reason,
                                    ),
                                )
                            }
                        }
                    }

                    is DeletionChange -> {
                        // Deletions are handed to the caller as delete operations
                        // tagged with the stream's transport type.
                        val recordId = change.recordId.trim()
                        // The id is checked after trimming, so a whitespace-only id fails as
                        // empty. Accepted lengths are 1..MAX_RECORD_ID_LENGTH.
                        if (recordId.isEmpty() || recordId.length > MAX_RECORD_ID_LENGTH) {
                            return StreamDrainResult.ProtocolFailure(
                                "Invalid deletion recordId for ${recordClass.simpleName}: " +
                                    "length must be 1..$MAX_RECORD_ID_LENGTH",
                            )
                        }
                        // The delete is tagged with targetRecordType from the caller, not from the
                        // record class, because a DeletionChange carries only the record id.
                        val op = DeleteOperation(
                            operation = "delete",
                            recordType = targetRecordType,
                            recordId = recordId,
                        )
                        onItem(ChangeItem.Operation(op))
                    }

                    else -> {
                        // Unknown Change subtype: protocol failure, do not advance.
                        return StreamDrainResult.ProtocolFailure(
                            "Unknown Change subtype encountered: ${change::class.qualifiedName}",
                        )
                    }
                }
            }

            // Return the candidate token only when we have delivered all
            // changes on this page and there are no more pages.
            val nextToken = response.nextChangesToken
            // The blank check runs before hasMore, so a blank token fails even on the final
            // page. Otherwise a blank candidate could be returned as Success.
            if (nextToken.isBlank()) {
                return StreamDrainResult.ProtocolFailure(
                    "Received blank nextChangesToken from Health Connect for ${recordClass.simpleName}",
                )
            }

            // The terminal token is not checked against seenTokens, so a last page that returns
            // the same token as the start (nothing changed) is still a Success.
            if (!response.hasMore) {
                // This token is a candidate only; it is not committed here.
                return StreamDrainResult.Success(finalNextToken = nextToken)
            }

            // More pages: validate the next token is unique before proceeding.
            if (nextToken == token || !seenTokens.add(nextToken)) {
                return StreamDrainResult.ProtocolFailure(
                    "Non-advancing or repeated Changes token for ${recordClass.simpleName}",
                )
            }
            // Only an advancing token that has not been seen before is used for the next fetch.
            token = nextToken
        } while (response.hasMore)
        // Defensive: the loop returns before its condition can turn false.
        return StreamDrainResult.ProtocolFailure(
            "Unexpected loop exit without terminal nextChangesToken for ${recordClass.simpleName}",
        )
    }

    /**
     * Dispatches on the concrete record type. An unsupported class yields Rejected instead of
     * throwing, so drainTypeStream reports it through onItem and keeps reading.
     */
    private fun mapRecord(record: Record): MappingResult<TransportOperation> {
        return when (record) {
            is StepsRecord -> StepsRecordMapper.map(record)
            is HeartRateRecord -> HeartRateRecordMapper.map(record)
            is OxygenSaturationRecord -> OxygenSaturationRecordMapper.map(record)
            is HeartRateVariabilityRmssdRecord -> HeartRateVariabilityRmssdRecordMapper.map(record)
            is SleepSessionRecord -> SleepSessionRecordMapper.map(record)
            is ExerciseSessionRecord -> ExerciseSessionRecordMapper.map(record)
            is WeightRecord -> WeightRecordMapper.map(record)
            is RestingHeartRateRecord -> RestingHeartRateRecordMapper.map(record)
            is BloodPressureRecord -> BloodPressureRecordMapper.map(record)
            is BodyTemperatureRecord -> BodyTemperatureRecordMapper.map(record)
            is BodyFatRecord -> BodyFatRecordMapper.map(record)
            is LeanBodyMassRecord -> BodyCompositionMapper.mapLeanBodyMass(record)
            is BoneMassRecord -> BodyCompositionMapper.mapBoneMass(record)
            is BodyWaterMassRecord -> BodyCompositionMapper.mapBodyWaterMass(record)
            is BasalMetabolicRateRecord -> BodyCompositionMapper.mapBasalMetabolicRate(record)
            else -> MappingResult.Rejected(
                "Unsupported record class ${record::class.simpleName}",
            )
        }
    }
}
