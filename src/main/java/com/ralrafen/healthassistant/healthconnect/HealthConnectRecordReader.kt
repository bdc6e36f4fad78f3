package com.ralrafen.healthassistant.healthconnect

import androidx.health.connect.client.HealthConnectClient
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
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter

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
import com.ralrafen.healthassistant.transport.UpsertOperation

import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlin.reflect.KClass

import kotlinx.coroutines.delay

/**
 * Utility for reading Health Connect records using the official client API.
 *
 * Features:
 * - Transparent pagination via `pageToken`.
 * - Structured, typed read calls mapped directly to [UpsertOperation]s
 *   via mappers in `healthconnect/mappers`.
 * - Transient service failures are retried once after a short delay.
 * - Per-page callback for streaming results.
 *
 * @param serviceErrorRetryDelayMs Delay before the retry attempt for transient service errors.
 *   Default: 500 ms.
 */
open class HealthConnectRecordReader(
  private val client: HealthConnectClient,
  private val serviceErrorRetryDelayMs: Long = SERVICE_ERROR_RETRY_DELAY_MS
) {
  /**
   * PAGE_SIZE and MAX_PAGES_SAFETY_BOUND together cap one readAndMapPages call at roughly 100,000
   * records.
   */
  companion object {
    /** Default Health Connect page size per request. */
    const val PAGE_SIZE = 100

    /** Default delay before retrying a transient Health Connect service error. */
    const val SERVICE_ERROR_RETRY_DELAY_MS = 500L

    /**
     * Safety bound on pagination to prevent infinite loops.
     * Default: 1000 pages (100 records per page).
     */
    const val MAX_PAGES_SAFETY_BOUND = 1000
  }

  // ━━━ Foundation: Core Reader ━━━

  /**
   * Reading a single Health Connect page with a single delayed retry for transient
   * service errors.
   */
  private suspend fun <T : Record> readPage(
    request: ReadRecordsRequest<T>,
    recordClass: KClass<T>
  ): ReadRecordsResponse<T> {
    // Any other failure on the first attempt, IOException included, yields null and triggers
    // exactly one retry.
    val firstResponse = try {
      client.readRecords(request)
    } catch (ce: CancellationException) {
      throw ce
    } catch (se: SecurityException) {
      throw se
    } catch (_: Exception) {
      // Fall through to a single retry on transient service errors.
      null
    }
    if (firstResponse != null) {
      return firstResponse
    }

    // delay suspends cancellably, so cancellation during the wait ends the read without a second
    // attempt.
    delay(serviceErrorRetryDelayMs)

    // Second and final attempt. From here callers only see CancellationException,
    // SecurityException or IOException; any other exception is wrapped.
    return try {
      client.readRecords(request)
    } catch (ce: CancellationException) {
      throw ce
    } catch (se: SecurityException) {
      throw se
    } catch (ioException: IOException) {
      throw ioException
    } catch (retryException: Exception) {
      // Stable error for sync logic, with original cause preserved.
      throw IOException(
        "Health Connect service error while reading ${recordClass.simpleName}: ${retryException.message}",
        retryException
      )
    }
  }

  /**
   * Reads all records of the given type within the [startTime, endTime) range,
   * following pagination tokens automatically, invoking [onPageMapped] for each page.
   *
   * This method ensures pagination progress and guards against infinite loops:
   * - At least one readRecords call is issued per non-null pageToken.
   * - If a pageToken response is returned again (stall detection) or a safety
   *   bound on pages is exceeded, the method fails rather than looping.
   */
  suspend fun <T : Record> readAndMapPages(
    recordClass: KClass<T>,
    startTime: Instant,
    endTime: Instant,
    mapper: (T) -> MappingResult<UpsertOperation>,
    onPageMapped: suspend (ReadPageResult) -> Unit
  ) {
    // Equal instants also fail, so an empty window raises IllegalArgumentException before any read
    // is issued.
    require(startTime.isBefore(endTime)) {
      "Start time ($startTime) must be strictly before end time ($endTime)"
    }

    // null requests the first page. Each later request carries the token from the previous
    // response.
    var pageToken: String? = null
    // Holds every token followed so far, and a token seen twice means the server is looping. Its
    // size is capped by MAX_PAGES_SAFETY_BOUND.
    val seenTokens = mutableSetOf<String>()
    var pageCount = 0

    do {
      // The time filter and page size stay fixed across pages; only the token changes.
      val request = ReadRecordsRequest(
        recordType = recordClass,
        timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
        pageSize = PAGE_SIZE,
        pageToken = pageToken
      )

      val response = readPage(request, recordClass)

      val successOps = mutableListOf<UpsertOperation>()
      val diagnostics = mutableListOf<String>()
      var skipCount = 0
      var rejectCount = 0
      // Skipped and rejected records never stop the page. They are counted and described in
      // diagnostics by record id. An exception thrown by the mapper ends the whole read.
      for (record in response.records) {
        when (val result = mapper(record)) {
          is MappingResult.Success -> successOps.add(result.value)
          is MappingResult.Skipped -> {
            skipCount++
            diagnostics.add("[SKIPPED] ${record.metadata.id}: ${result.reason}")
          }
          is MappingResult.Rejected -> {
            rejectCount++
            diagnostics.add("[REJECTED] ${record.metadata.id}: ${result.reason}")
          }
        }
      }

      // Built and delivered even when the page holds no records, so every call produces at least
      // one callback. An exception from onPageMapped propagates and stops pagination.
      val pageResult = ReadPageResult(
        operations = successOps,
        skippedCount = skipCount,
        rejectedCount = rejectCount,
        diagnostics = diagnostics
      )

      // Stream result to caller
      onPageMapped(pageResult)

      // Counted after delivery, so the guard below fires only once page 1001 has already reached
      // onPageMapped. With PAGE_SIZE 100, 1000 pages cover up to 100,000 records.
      pageCount++

      // Infinite loop protection:
      // 1. If a pageToken was returned we must follow it (done via loop continuation).
      // 2. If the same pageToken response is returned twice, stop to avoid repeated reads.
      // 3. If too many pages are read, stop to avoid uncontrolled behavior.
      if (pageCount > MAX_PAGES_SAFETY_BOUND) {
        // Thrown even when this page carried no further token, so a range of exactly 1001 pages
        // fails after every page was delivered.
        throw IllegalStateException(
          "Safety bound exceeded ($MAX_PAGES_SAFETY_BOUND pages) reading ${recordClass.simpleName}"
        )
      }

      // An empty string is treated like null: both end pagination.
      pageToken = response.pageToken

      if (!pageToken.isNullOrEmpty()) {
        // Checked after the page was handed to onPageMapped, so records delivered before the throw
        // stay delivered.
        if (seenTokens.contains(pageToken)) {
          throw IllegalStateException(
            "Infinite pagination loop detected with repeated pageToken: $pageToken"
          )
        }
        seenTokens.add(pageToken)
      }
    } while (!pageToken.isNullOrEmpty())
  }

  // ━━━ Structured Read Calls + Mapping ━━━

  /**
   * Reads Steps records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readSteps(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = StepsRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = StepsRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Heart Rate records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readHeartRate(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = HeartRateRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = HeartRateRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Oxygen Saturation records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readOxygenSaturation(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = OxygenSaturationRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = OxygenSaturationRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Heart Rate Variability records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readHeartRateVariability(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = HeartRateVariabilityRmssdRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = HeartRateVariabilityRmssdRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Sleep records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readSleep(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = SleepSessionRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = SleepSessionRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Exercise Session records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readExercise(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = ExerciseSessionRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = ExerciseSessionRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Weight records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readWeight(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = WeightRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = WeightRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Resting Heart Rate records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readRestingHeartRate(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = RestingHeartRateRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = RestingHeartRateRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Blood Pressure records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readBloodPressure(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = BloodPressureRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = BloodPressureRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Body Temperature records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readBodyTemperature(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = BodyTemperatureRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = BodyTemperatureRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Body Fat records, mapping raw Health Connect types to [UpsertOperation]s.
   */
  suspend fun readBodyFat(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = BodyFatRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = BodyFatRecordMapper::map,
    onPageMapped = onPage
  )

  /**
   * Reads Lean Body Mass records.
   */
  suspend fun readLeanBodyMass(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = LeanBodyMassRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = BodyCompositionMapper::mapLeanBodyMass,
    onPageMapped = onPage
  )

  /**
   * Reads Bone Mass records.
   */
  suspend fun readBoneMass(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = BoneMassRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = BodyCompositionMapper::mapBoneMass,
    onPageMapped = onPage
  )

  /**
   * Reads Body Water Mass records.
   */
  suspend fun readBodyWaterMass(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = BodyWaterMassRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = BodyCompositionMapper::mapBodyWaterMass,
    onPageMapped = onPage
  )

  /**
   * Reads Basal Metabolic Rate records.
   */
  suspend fun readBasalMetabolicRate(
    startTime: Instant,
    endTime: Instant,
    onPage: suspend (ReadPageResult) -> Unit
  ) = readAndMapPages(
    recordClass = BasalMetabolicRateRecord::class,
    startTime = startTime,
    endTime = endTime,
    mapper = BodyCompositionMapper::mapBasalMetabolicRate,
    onPageMapped = onPage
  )
}
