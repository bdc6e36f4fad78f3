/*
 * Wraps HealthConnectRecordReader.readHeartRateVariability as a suspend function value that takes
 * a start Instant, an end Instant and a per-page callback.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.ReadPageResult
import java.time.Instant

internal class HeartRateVariabilityReader(
    private val reader: HealthConnectRecordReader,
) : suspend (Instant, Instant, suspend (ReadPageResult) -> Unit) -> Unit {
    /**
     * Adds no checks of its own: start, end and onPage reach the reader unchanged, and its result
     * is returned as is.
     */
    override suspend fun invoke(
        start: Instant,
        end: Instant,
        onPage: suspend (ReadPageResult) -> Unit,
    ) = reader.readHeartRateVariability(start, end, onPage)
}
