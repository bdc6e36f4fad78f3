/*
 * Adapts an optional measurement stream into a suspend range reader, so the stream can page
 * records from the coordinator's record reader into onPage.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.ReadPageResult
import java.time.Instant

internal class BackfilledReadFunction(
	private val stream: OptionalMeasurementStream,
	private val coordinator: IncrementalSyncCoordinator,
) : suspend (Instant, Instant, suspend (ReadPageResult) -> Unit) -> Unit {
	/**
	 * recordReader is read on each call, not kept from construction, so the reader the coordinator
	 * holds at call time is the one used.
	 */
	override suspend operator fun invoke(from: Instant, to: Instant, onPage: suspend (ReadPageResult) -> Unit) {
		val reader: HealthConnectRecordReader = coordinator.recordReader
		stream.read(reader, from, to, onPage)
	}
}
