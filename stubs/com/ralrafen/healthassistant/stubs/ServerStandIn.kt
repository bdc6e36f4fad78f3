/*
 * Stand-in for the user's own server, the backend the app uploads Health Connect records to and
 * polls for glucose and basal status. It serves HTTPS on a free loopback port with a certificate
 * made for this run, which the run's JVM is made to trust, so the app's https-only policy stays in
 * force. Replies are worked out from what the run gave it and what earlier batches left.
 */
package com.ralrafen.healthassistant.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The user's server, listening at [url] until [close]. Requests must carry
 * `Authorization: Bearer <deviceKey>`.
 *
 * - `POST /api/providers/health-connect/batch` keeps records by (record_type, record_id) and
 *   answers each operation: inserted, updated (not older last_modified), deduplicated (same
 *   content), stale_ignored (older), deleted, already_absent or rejected_invalid.
 * - `GET /api/device/status` reports the latest reading given to [addGlucose] up to [clock]'s
 *   time, its trend from the reading before and its alert from [targetLow]/[targetHigh], and
 *   whether the daily [basalReminder] is due at [clock]'s local time.
 */
class ServerStandIn(@Volatile var deviceKey: String) : Closeable {
    @Volatile var clock: Clock = Clock.systemDefaultZone()
    @Volatile var targetLow = 3.9
    @Volatile var targetHigh = 10.0
    /** Local time from which the daily basal reminder is due; null when none is set. */
    @Volatile var basalReminder: LocalTime? = null

    private val held = LinkedHashMap<Pair<String, String>, JsonObject>()
    private val batches = mutableListOf<JsonObject>()
    private val readings = mutableListOf<Pair<Instant, Double>>()
    private val failures = ArrayDeque<Int>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(Tls.context())
        createContext("/") { handle(it) }
        start()
    }

    /** Base URL to store as the app's server address. */
    val url = "https://localhost:${server.address.port}"

    /** The records held, by (record_type, record_id), as their last accepted upsert. */
    @Synchronized fun records(): Map<Pair<String, String>, JsonObject> = LinkedHashMap(held)

    /** The batches received with the right key, in order. */
    @Synchronized fun batches(): List<JsonObject> = batches.toList()

    /** A glucose reading of [mmolL] taken at [at]. */
    @Synchronized fun addGlucose(mmolL: Double, at: Instant) {
        readings += at to mmolL
    }

    /** Answers the next [times] requests with [status] and a detail body. */
    @Synchronized fun failNext(status: Int, times: Int = 1) {
        repeat(times) { failures.addLast(status) }
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().decodeToString()
            val (code, reply) = try {
                answer(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
            } catch (e: Exception) {
                500 to detail("Stand-in failed: $e")
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    @Synchronized
    private fun answer(method: String, path: String, authorization: String?, body: String): Pair<Int, JsonObject> {
        failures.removeFirstOrNull()?.let { return it to detail("Failure requested by the run") }
        val expected = when (path) {
            BATCH_PATH -> "POST"
            STATUS_PATH -> "GET"
            else -> return 404 to detail("Not found")
        }
        if (method != expected) return 405 to detail("Method not allowed")
        if (authorization != "Bearer $deviceKey") return 401 to detail("Invalid device key")
        return if (path == BATCH_PATH) batch(body) else 200 to deviceStatus()
    }

    private fun batch(body: String): Pair<Int, JsonObject> {
        val batch = try {
            Json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        }
        val operations = batch?.get("operations") as? JsonArray
            ?: return 400 to detail("Body must be a JSON object with an operations array")
        batches += batch
        val results = operations.mapIndexed { index, element ->
            val operation = element as? JsonObject
            val type = operation?.text("record_type")
            val id = operation?.text("record_id")
            val kind = operation?.text("operation")
            val status = apply(operation, type, id, kind)
            buildJsonObject {
                put("index", index)
                put("record_type", type.orEmpty())
                put("record_id", id.orEmpty())
                put("operation", kind.orEmpty())
                put("status", status)
                if (status == REJECTED) put("error_code", "invalid_operation")
            }
        }
        val count = results.groupingBy { it.text("status") }.eachCount()
        val rejected = count[REJECTED] ?: 0
        return 200 to buildJsonObject {
            put("status", if (rejected > 0) "processed_with_rejections" else "success")
            put("summary", buildJsonObject {
                put("received", operations.size)
                for (status in listOf("inserted", "updated", "deduplicated", "stale_ignored", "deleted", "already_absent")) {
                    put(status, count[status] ?: 0)
                }
                put("rejected", rejected)
                put("retryable_failed", 0)
            })
            put("records", JsonArray(results))
        }
    }

    /** Applies one operation to the held records and gives its outcome. */
    private fun apply(operation: JsonObject?, type: String?, id: String?, kind: String?): String {
        if (operation == null || type.isNullOrBlank() || id.isNullOrBlank()) return REJECTED
        val key = type to id
        return when (kind) {
            "delete" -> if (held.remove(key) != null) "deleted" else "already_absent"
            "upsert" -> {
                val modified = lastModified(operation) ?: return REJECTED
                val old = held[key]
                when {
                    old == null -> "inserted"
                    old == operation -> return "deduplicated"
                    modified < lastModified(old)!! -> return "stale_ignored"
                    else -> "updated"
                }.also { held[key] = operation }
            }
            else -> REJECTED
        }
    }

    private fun deviceStatus(): JsonObject {
        val now = clock.instant()
        val sorted = readings.filter { !it.first.isAfter(now) }.sortedBy { it.first }
        val latest = sorted.lastOrNull()
        val reminder = basalReminder
        return buildJsonObject {
            put("glucose", buildJsonObject {
                put("available", latest != null)
                put("target_low", targetLow)
                put("target_high", targetHigh)
                if (latest == null) return@buildJsonObject
                val (at, value) = latest
                put("mmol_l", value)
                put("at_utc", at.toString())
                put("minutes_ago", Duration.between(at, now).toMinutes().coerceAtLeast(0))
                val trend = sorted.getOrNull(sorted.size - 2)?.let { trend(it, latest) }
                put("arrow", trend?.first)
                put("label", trend?.second)
                put("alert", when {
                    value < URGENT_LOW -> "urgent_low"
                    value < targetLow -> "low"
                    value > targetHigh -> "high"
                    else -> null
                })
            })
            put("basal", buildJsonObject {
                put("due", reminder != null && !LocalTime.now(clock).isBefore(reminder))
                put("reminder_time", reminder?.format(DateTimeFormatter.ofPattern("HH:mm")))
                put("date_local", LocalDate.now(clock).toString())
            })
        }
    }

    /** Arrow and label from the change per minute between two readings. */
    private fun trend(previous: Pair<Instant, Double>, latest: Pair<Instant, Double>): Pair<String, String>? {
        val minutes = Duration.between(previous.first, latest.first).toMillis() / 60_000.0
        if (minutes <= 0 || minutes > TREND_MINUTES) return null
        val rate = (latest.second - previous.second) / minutes
        return when {
            rate >= 0.17 -> "⇈" to "rising fast"
            rate >= 0.06 -> "↗" to "rising"
            rate > -0.06 -> "→" to "steady"
            rate > -0.17 -> "↘" to "falling"
            else -> "⇊" to "falling fast"
        }
    }

    private fun lastModified(operation: JsonObject): Instant? {
        val value = operation.entries.firstOrNull { it.key.startsWith("last_modified") }?.value
        return try {
            Instant.parse((value as? JsonPrimitive)?.content ?: return null)
        } catch (e: Exception) {
            null
        }
    }

    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun detail(message: String) = buildJsonObject { put("detail", message) }

    /**
     * One self-signed certificate for localhost and 127.0.0.1 per JVM (Robolectric's sandboxes
     * share it through a system property), added to the JVM's default authorities in the
     * javax.net.ssl trust store, which the default trust managers (OkHttp's too) load.
     */
    private object Tls {
        private const val PASSWORD = "stand-in"
        private const val KEYSTORE_PROPERTY = "server.stand-in.keystore"

        val keys: KeyStore = run {
            val path = System.getProperty(KEYSTORE_PROPERTY) ?: generate().also { System.setProperty(KEYSTORE_PROPERTY, it) }
            KeyStore.getInstance(File(path), PASSWORD.toCharArray())
        }

        private fun generate(): String {
            val dir = Files.createTempDirectory("server-stand-in").toFile().apply { deleteOnExit() }
            val file = File(dir, "server.p12").apply { deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val certificate = KeyStore.getInstance(file, PASSWORD.toCharArray()).getCertificate("server")
            val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
            val trusted = KeyStore.getInstance(cacerts, "changeit".toCharArray())
            trusted.setCertificateEntry("server-stand-in", certificate)
            val trustFile = File(dir, "trust").apply { deleteOnExit() }
            trustFile.outputStream().use { trusted.store(it, PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", trustFile.path)
            System.setProperty("javax.net.ssl.trustStoreType", trusted.type)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            return file.path
        }

        /**
         * A context serving the certificate and trusting the trust store, made the JVM's default
         * (and HttpsURLConnection's). Made when a server starts, from the providers in place then
         * (Robolectric puts Conscrypt first for each test).
         */
        fun context(): SSLContext {
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }.also {
                SSLContext.setDefault(it)
                HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory)
            }
        }
    }

    companion object {
        /**
         * Makes the run's JVM trust the server's certificate. StandInsPlugin does this before each
         * test, so HTTP clients that the app builds before a server starts trust it too.
         */
        fun install() {
            Tls.keys
        }

        private const val BATCH_PATH = "/api/providers/health-connect/batch"
        private const val STATUS_PATH = "/api/device/status"
        private const val REJECTED = "rejected_invalid"
        /** Readings further apart than this give no trend. */
        private const val TREND_MINUTES = 15
        /** mmol/L under which a low is urgent, whatever the target range. */
        private const val URGENT_LOW = 3.0
    }
}
