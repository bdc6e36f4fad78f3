package com.ralrafen.healthassistant.network

import com.ralrafen.healthassistant.transport.IngestionBatchResponse

/**
 * Typed outcomes from a single authenticated batch ingestion POST.
 */
sealed class IngestionResult {

    /**
     * 200 with a durable success response.
     */
    data class Success(val response: IngestionBatchResponse) : IngestionResult()

    /**
     * 4xx client error, a 200 without durable success, or any other
     * status outside the 5xx range.
     */
    data class ClientError(
        val statusCode: Int,
        val errorDetail: String?,
        val response: IngestionBatchResponse?,
    ) : IngestionResult()

    /** 5xx server error. */
    data class ServerError(
        val statusCode: Int,
        val errorDetail: String?,
    ) : IngestionResult()

    /** Network/I/O error, or a failure while reading the response. */
    data class NetworkError(
        val exception: Exception,
    ) : IngestionResult()
}
