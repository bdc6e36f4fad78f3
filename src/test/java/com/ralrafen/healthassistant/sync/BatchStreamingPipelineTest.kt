/*
 * Checks BatchStreamingPipeline, which takes operations one at a time and posts them to the server
 * in batches through BackendIngestionClient. Batches are cut at 500 operations and before a
 * request would pass 9 MiB, and an operation too large on its own is refused. When a send fails,
 * flush returns the reason and a SyncOutcome and keeps the batch for the next flush; flush returns
 * null on success. Dispatch and backend counters accumulate over the pipeline's whole life, across
 * failed and retried sends.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.stubs.ServerStandIn
import com.ralrafen.healthassistant.transport.DeleteOperation
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.UpsertOperation
import java.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the app: coroutines probe android.os.Build, which a plain JVM cannot load.
@RunWith(RobolectricTestRunner::class)
class BatchStreamingPipelineTest {
    private val server = ServerStandIn(deviceKey = "ha_device_key")

    @After fun close() = server.close()

    private fun pipeline(key: String = "ha_device_key") =
        BatchStreamingPipeline(BackendIngestionClient(), server.url, key, "device-1", Clock.systemUTC())

    private fun delete(i: Int) = DeleteOperation(recordType = TransportRecordType.STEPS_RECORD, recordId = "s$i")

    /**
     * The data string is chars copies of 'x', which sets the request size each operation adds.
     */
    private fun weight(i: Int, chars: Int) = UpsertOperation(
        recordType = TransportRecordType.WEIGHT_RECORD, id = "w$i", dataOrigin = "com.example.scale",
        lastModifiedTimeUtc = "2025-03-01T08:00:00Z", clientRecordId = null, clientRecordVersion = 0,
        recordingMethod = 0, timeUtc = "2025-03-01T07:00:00Z", data = JsonPrimitive("x".repeat(chars)),
    )

    /**
     * Operation counts of each batch the server received, in arrival order.
     */
    private fun batchSizes() = server.batches().map { (it["operations"] as JsonArray).size }

    @Test
    fun splitsAtFiveHundredOperations() = runBlocking {
        val p = pipeline()
        repeat(501) { assertEquals(PipelineFeedResult.Success, p.feedOperation(delete(it))) }
        assertNull(p.flush())
        // 501 deletes split into one full batch of 500 plus one of 1.
        assertEquals(listOf(500, 1), batchSizes())
        assertEquals(2, p.batchesDispatched)
        assertEquals(501, p.backendAlreadyAbsent)
    }

    @Test
    fun splitsBeforeNineMebibytes() = runBlocking {
        val p = pipeline()
        // Four 2 MB records fit one request; the fifth would pass 9 MiB.
        repeat(5) { assertEquals(PipelineFeedResult.Success, p.feedOperation(weight(it, 2_000_000))) }
        assertNull(p.flush())
        assertEquals(listOf(4, 1), batchSizes())
        assertEquals(5, p.backendInserted)

        // A 10,000,000-character record exceeds the limit alone; it is refused when fed and
        // nothing is sent, so the server still holds two batches.
        val oversized = p.feedOperation(weight(9, 10_000_000)) as PipelineFeedResult.Failure
        assertEquals(PipelineFailureReason.OVERSIZED_SINGLE_OPERATION, oversized.reason)
        assertEquals(2, server.batches().size)
    }

    @Test
    fun failedBatchesEndInTheirOutcomeAndStayForTheNextFlush() = runBlocking {
        // A rejected key ends the run as TerminalFailure. The summary counts the attempt as one
        // dispatched batch, and the same message appears both as a diagnostic and as the error.
        val denied = pipeline(key = "wrong").apply { feedOperation(delete(1)) }.flush()!!
        assertEquals(PipelineFailureReason.CLIENT_ERROR, denied.reason)
        assertEquals(
            SyncOutcome.TerminalFailure(
                SyncSummary(totalBatchesDispatched = 1, diagnostics = listOf("Batch 1 client error (HTTP 401): Invalid device key")),
                "Batch 1 client error (HTTP 401): Invalid device key",
                401,
            ),
            denied.outcome,
        )

        val p = pipeline()
        p.feedOperation(delete(2))
        server.failNext(500)
        val busy = p.flush()!!
        assertEquals(PipelineFailureReason.SERVER_ERROR, busy.reason)
        // A 500 answer is retryable and carries its status code.
        assertEquals(500, (busy.outcome as SyncOutcome.RetryableFailure).statusCode)
        // The kept batch goes out on the next flush.
        assertNull(p.flush())
        assertEquals(1, p.backendAlreadyAbsent)
        // The counter includes the failed attempt and its resend, giving 2.
        assertEquals(2, p.batchesDispatched)

        p.feedOperation(delete(3))
        server.close()
        val offline = p.flush()!!
        assertEquals(PipelineFailureReason.NETWORK_ERROR, offline.reason)
        // Losing the connection is also retryable.
        assertEquals(true, offline.outcome is SyncOutcome.RetryableFailure)
    }
}
