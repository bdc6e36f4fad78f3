/*
 * Checks the Health Connect record mappers and how their output reaches the wire. A mapped steps
 * upsert is encoded through BackendIngestionClient.encodeBatchRequest, and zone offsets keep ASCII
 * digits under a Persian default locale. Range checks include their bounds and use each mapper's
 * units. Records from this app are skipped, and invalid ones are rejected whole. Each mapper
 * returns a MappingResult: Success carrying an operation, Rejected with a reason, or Skipped.
 * Tests cast to the variant they expect, so any other result fails the test with a
 * ClassCastException.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.transport.IngestionBatchRequest
import com.ralrafen.healthassistant.transport.TransportSyncType
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Health Connect records read android.os.Build on construction.
@RunWith(RobolectricTestRunner::class)
class MappersTest {
    private val t0 = Instant.parse("2025-03-01T08:00:00Z")

    /**
     * The defaults give a non-blank id and an origin other than this app's package, so records
     * built with them pass the skip and id checks.
     */
    private fun meta(id: String = "rec-1", origin: String = "com.sec.android.app.shealth") =
        Metadata(Metadata.RECORDING_METHOD_MANUAL_ENTRY, id, DataOrigin(origin), t0, null, 0, null)

    /**
     * The interval is 600 seconds, so the encoded end time falls ten minutes after the start.
     */
    private fun steps(count: Long = 120, metadata: Metadata = meta()) =
        StepsRecord(t0, ZoneOffset.UTC, t0.plusSeconds(600), ZoneOffset.UTC, count, metadata)

    @Test
    fun stepsUpsertGoesOnTheWireInSnakeCase() {
        val op = (StepsRecordMapper.map(steps()) as MappingResult.Success).value
        val request = IngestionBatchRequest("device-1", TransportSyncType.INITIAL, "2025-03-01T09:00:00Z", listOf(op))
        // encodeBatchRequest returns bytes; Kotlin's String(ByteArray) decodes them as UTF-8.
        val json = String(BackendIngestionClient.encodeBatchRequest(request))

        // contains() matches exact adjacent text, so the assertion pins both the snake_case key
        // names and their order.
        assertTrue(json, json.contains("\"operation\":\"upsert\",\"record_type\":\"StepsRecord\",\"record_id\":\"rec-1\""))
        assertTrue(json, json.contains("\"data_origin\":\"com.sec.android.app.shealth\""))
        assertTrue(json, json.contains("\"start_time_utc\":\"2025-03-01T08:00:00Z\",\"end_time_utc\":\"2025-03-01T08:10:00Z\""))
        assertTrue(json, json.contains("\"data\":{\"count\":120}"))
        // An interval record carries no instant time.
        assertFalse(json, json.contains("\"time_utc\""))
    }

    @Test
    fun zoneOffsetsKeepAsciiDigitsUnderAPersianLocale() {
        val before = Locale.getDefault()
        // This locale can format numbers with non-ASCII digits; the offset must still come out as
        // +03:30.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"))
        try {
            val tehran = ZoneOffset.ofHoursMinutes(3, 30)
            val record = StepsRecord(t0, tehran, t0.plusSeconds(600), tehran, 120, meta())
            val op = (StepsRecordMapper.map(record) as MappingResult.Success).value
            val request = IngestionBatchRequest("device-1", TransportSyncType.INITIAL, "2025-03-01T09:00:00Z", listOf(op))
            val json = String(BackendIngestionClient.encodeBatchRequest(request))
            assertTrue(json, json.contains("\"start_zone_offset\":\"+03:30\""))
        } finally {
            // Restored in finally because the default locale is JVM-wide and would leak into later
            // tests.
            Locale.setDefault(before)
        }
    }

    @Test
    fun boundsAreInclusiveAndCheckedInTheMappersUnits() {
        // Boundary pairs show the inclusive limits: 0.3 kg of bone mass passes and 0.29 is
        // rejected, and 80.0 percent body fat passes and 80.5 is rejected.
        fun bone(kg: Double) = BodyCompositionMapper.mapBoneMass(BoneMassRecord(t0, null, Mass.kilograms(kg), meta()))
        fun fat(pct: Double) = BodyFatRecordMapper.map(BodyFatRecord(t0, null, Percentage(pct), meta()))
        assertTrue(bone(0.3) is MappingResult.Success)
        assertTrue(bone(0.29) is MappingResult.Rejected)
        assertTrue(fat(80.0) is MappingResult.Success)
        assertTrue(fat(80.5) is MappingResult.Rejected)

        val fever = BodyTemperatureRecord(time = t0, zoneOffset = null, temperature = Temperature.celsius(46.0), metadata = meta())
        // 46.0 degrees Celsius lies outside the accepted body temperature range.
        assertTrue(BodyTemperatureRecordMapper.map(fever) is MappingResult.Rejected)

        val inverted = BloodPressureRecord(
            time = t0, zoneOffset = null, metadata = meta(),
            systolic = Pressure.millimetersOfMercury(80.0), diastolic = Pressure.millimetersOfMercury(90.0),
        )
        // Systolic below diastolic is rejected, and the reason names the systolic check first.
        val result = BloodPressureRecordMapper.map(inverted) as MappingResult.Rejected
        assertTrue(result.reason, result.reason.startsWith("Systolic"))
    }

    @Test
    fun recordsWrittenByThisAppAreSkippedBeforeAnyCheck() {
        // The id is empty, yet the result is Skipped, not Rejected: the own-package origin check
        // runs before the id check.
        val own = steps(metadata = meta(id = "", origin = "com.ralrafen.healthassistant"))
        val result = StepsRecordMapper.map(own)
        assertEquals(MappingResult.Skipped("Record written by this app: com.ralrafen.healthassistant"), result)
    }

    @Test
    fun invalidRecordsAreRejectedWhole() {
        // A blank id counts as empty.
        assertEquals(MappingResult.Rejected("Record ID is empty"), StepsRecordMapper.map(steps(metadata = meta(id = " "))))

        // Two samples in one wall-clock second collide once truncated to seconds.
        val samples = listOf(
            HeartRateRecord.Sample(t0.plusMillis(250), 70),
            HeartRateRecord.Sample(t0.plusMillis(900), 72),
        )
        val hr = HeartRateRecord(t0, null, t0.plusSeconds(60), null, samples, meta())
        val rejected = HeartRateRecordMapper.map(hr) as MappingResult.Rejected
        assertTrue(rejected.reason, rejected.reason.startsWith("Duplicate canonical-second"))
    }
}
