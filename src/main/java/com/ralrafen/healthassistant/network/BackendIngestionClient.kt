/*
 * Sends one ingestion batch to the backend over OkHttp and turns the reply into an
 * IngestionResult. postBatch validates the base URL with BackendUrlValidator under the policy's
 * allowHttp flag and appends the fixed batch path. It encodes the body with the shared Json unless
 * bytes are passed in, then bridges OkHttp's asynchronous callback into a suspending call.
 * Cancelling the coroutine cancels the HTTP call, and each callback resumes only while the
 * continuation is still active. Error bodies are shortened by extractErrorDetail for the error
 * outcomes.
 */
package com.ralrafen.healthassistant.network

import com.ralrafen.healthassistant.transport.IngestionBatchRequest
import com.ralrafen.healthassistant.transport.IngestionBatchResponse
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * OkHttp-backed client for the backend's authenticated ingestion endpoint.
 *
 * The base URL is validated against the [NetworkPolicy] (credentials, query and
 * fragment are rejected) and the request carries `Authorization: Bearer <token>`.
 * HTTP responses are mapped to typed [IngestionResult] outcomes.
 */
class BackendIngestionClient(
    private val httpClient: OkHttpClient = defaultOkHttpClient(),
    private val json: Json = defaultJson(),
    private val networkPolicy: NetworkPolicy = NetworkPolicy.PRODUCTION,
) {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Shared JSON configuration for encoding and decoding. */
        fun defaultJson() = Json {
            // Unknown response fields are skipped rather than failing decoding, default-valued
            // properties are still written, and null properties are omitted when encoding.
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

        /**
         * Pure helper: encodes a batch request to UTF-8 JSON bytes.
         */
        fun encodeBatchRequest(batch: IngestionBatchRequest, json: Json = defaultJson()): ByteArray {
            // Given the same Json, this yields the same bytes as encodeRequest, so a caller can
            // encode once and pass the result to postBatch as preEncodedBytes.
            return json.encodeToString(IngestionBatchRequest.serializer(), batch).toByteArray(Charsets.UTF_8)
        }

        /**
         * Connection retries are turned off, so a failed connect reaches onFailure and becomes
         * NetworkError instead of being retried inside OkHttp.
         */
        fun defaultOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * Returns null for a blank body, the "detail" field of a JSON object when present, and
         * otherwise the trimmed raw body, also used when parsing throws; every result is capped at
         * 200 characters.
         */
        internal fun extractErrorDetail(rawBody: String): String? {
            if (rawBody.isBlank()) return null
            return try {
                val element = Json.parseToJsonElement(rawBody)
                if (element is JsonObject && element.containsKey("detail")) {
                    // A string element prints with surrounding quotes, which trim removes; for
                    // example {"detail":"bad token"} gives bad token.
                    element["detail"]?.toString()?.trim('"')?.take(200)
                } else {
                    rawBody.trim().take(200)
                }
            } catch (e: Exception) {
                rawBody.trim().take(200)
            }
        }
    }

    /**
     * Encodes the batch request to UTF-8 bytes.
     */
    fun encodeRequest(batch: IngestionBatchRequest): ByteArray = encodeBatchRequest(batch, json)

    /**
     * Posts the batch to `POST /api/providers/health-connect/batch`.
     *
     * If [preEncodedBytes] is given it is sent as the body; otherwise [batch] is encoded.
     */
    suspend fun postBatch(
        baseUrl: String,
        bearerToken: String,
        batch: IngestionBatchRequest,
        preEncodedBytes: ByteArray? = null,
    ): IngestionResult {
        // An invalid URL throws IllegalArgumentException out of postBatch before any request is
        // made; it is not turned into an IngestionResult.
        val validatedUrl = BackendUrlValidator.validateAndParse(baseUrl, networkPolicy.allowHttp)
        val endpoint = BackendUrlValidator.buildBatchEndpoint(validatedUrl)
        // When bytes are supplied they are sent as they are and batch is not encoded.
        val bodyBytes = preEncodedBytes ?: encodeRequest(batch)
        val requestBody = bodyBytes.toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url(endpoint)
            .addHeader("Authorization", "Bearer $bearerToken")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .post(requestBody)
            .build()

        return suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(request)
            // Registered before enqueue, so a cancellation at any later point reaches the OkHttp
            // call.
            continuation.invokeOnCancellation { call.cancel() }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A cancelled call also reports failure here; that report is dropped because
                    // the coroutine has already ended.
                    if (!call.isCanceled() && continuation.isActive) {
                        continuation.resume(IngestionResult.NetworkError(e))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early return when the
                    // coroutine is no longer active.
                    response.use { resp ->
                        if (!continuation.isActive) return
                        try {
                            // The body is read once and reused for both decoding and error-detail
                            // extraction; a missing body counts as empty.
                            val bodyString = resp.body?.string() ?: ""
                            // A blank or undecodable body yields null instead of an exception, so
                            // the status code still decides the outcome.
                            val parsedResponse = try {
                                if (bodyString.isNotBlank()) {
                                    json.decodeFromString(IngestionBatchResponse.serializer(), bodyString)
                                } else null
                            } catch (_: Exception) {
                                null
                            }

                            val result = when (resp.code) {
                                200 -> {
                                    // 200 requires a durable success response
                                    if (parsedResponse != null && parsedResponse.isDurableSuccess) {
                                        IngestionResult.Success(parsedResponse)
                                    } else {
                                        // 200 without durable success = treat as client error
                                        IngestionResult.ClientError(
                                            resp.code,
                                            extractErrorDetail(bodyString),
                                            parsedResponse,
                                        )
                                    }
                                }
                                in 400..499 -> {
                                    IngestionResult.ClientError(
                                        statusCode = resp.code,
                                        errorDetail = extractErrorDetail(bodyString),
                                        response = parsedResponse,
                                    )
                                }
                                in 500..599 -> {
                                    // Server errors keep only the status and detail; the parsed
                                    // response is not passed on.
                                    IngestionResult.ServerError(resp.code, extractErrorDetail(bodyString))
                                }
                                else -> {
                                    // Statuses outside 200, 4xx and 5xx, such as 204, also map to
                                    // ClientError.
                                    IngestionResult.ClientError(
                                        resp.code,
                                        extractErrorDetail(bodyString),
                                        parsedResponse,
                                    )
                                }
                            }
                            continuation.resume(result)
                        } catch (e: Exception) {
                            // Exceptions while reading the body become NetworkError, but only if
                            // the continuation has not already been resumed or cancelled.
                            if (continuation.isActive) {
                                continuation.resume(IngestionResult.NetworkError(e))
                            }
                        }
                    }
                }
            })
        }
    }
}
