/*
 * Drives BackendIngestionClient.postBatch against ServerStandIn and checks how each kind of answer
 * becomes an IngestionResult. A good key gives Success, a wrong key gives ClientError, a requested
 * failure gives ServerError and a closed server gives NetworkError. A plain-http URL throws
 * instead of returning a result. The steps run in this order within one test because closing the
 * server cannot be undone.
 */
package com.ralrafen.healthassistant.network

import com.ralrafen.healthassistant.stubs.ServerStandIn
import com.ralrafen.healthassistant.transport.DeleteOperation
import com.ralrafen.healthassistant.transport.IngestionBatchRequest
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportSyncType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the app: coroutines probe android.os.Build, which a plain JVM cannot load.
@RunWith(RobolectricTestRunner::class)
class BackendIngestionClientTest {
    private val server = ServerStandIn(deviceKey = "ha_device_key")
    private val client = BackendIngestionClient()
    /**
     * A single delete of a record the server never held, so the server counts it as already
     * absent.
     */
    private val batch = IngestionBatchRequest(
        "device-1", TransportSyncType.INCREMENTAL, "2025-03-01T09:00:00Z",
        listOf(DeleteOperation(recordType = TransportRecordType.STEPS_RECORD, recordId = "gone-1")),
    )

    @After fun close() = server.close()

    private fun post(key: String = "ha_device_key", baseUrl: String = server.url) =
        runBlocking { client.postBatch(baseUrl, key, batch) }

    @Test
    fun eachAnswerMapsToItsResult() {
        val ok = post() as IngestionResult.Success
        assertEquals(1, ok.response.summary.alreadyAbsent)

        // A rejected key comes back as a 401 result carrying the server's message, not as an
        // exception.
        assertEquals(IngestionResult.ClientError(401, "Invalid device key", null), post(key = "wrong"))

        server.failNext(503)
        assertEquals(IngestionResult.ServerError(503, "Failure requested by the run"), post())

        server.close()
        // Connection failure is returned as a NetworkError value instead of being thrown.
        assertTrue(post() is IngestionResult.NetworkError)

        // The release policy refuses plain http before anything is sent.
        assertThrows(IllegalArgumentException::class.java) { post(baseUrl = "http://localhost:9") }
    }
}
