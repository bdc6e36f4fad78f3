/*
 * Describes one measurement stream to sync: its text identifiers, the permission string it needs,
 * its Health Connect record class and its transport type.
 */
package com.ralrafen.healthassistant.sync

import androidx.health.connect.client.records.Record
import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.ReadPageResult
import com.ralrafen.healthassistant.transport.TransportRecordType
import java.time.Instant
import kotlin.reflect.KClass

/**
 * read is a suspending function that takes a reader, a start and end Instant, and an onPage
 * callback that suspends once for each ReadPageResult it is given.
 */
data class OptionalMeasurementStream(
    val key: String,
    val metric: String,
    val label: String,
    val permission: String,
    val recordClass: KClass<out Record>,
    val transportType: TransportRecordType,
    val read: suspend (reader: HealthConnectRecordReader, start: Instant, end: Instant, onPage: suspend (ReadPageResult) -> Unit) -> Unit
)
