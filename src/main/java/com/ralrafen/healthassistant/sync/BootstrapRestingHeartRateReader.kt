/*
 * Binds a HealthConnectRecordReader to readRestingHeartRate as a suspend function of a time range
 * and a page callback, so resting heart rate reads fit wherever that reader shape is accepted.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.ReadPageResult
import java.time.Instant
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BootstrapRestingHeartRateReader(receiver: Any) : FunctionReferenceImpl(
	4,
	receiver,
	HealthConnectRecordReader::class.java,
	"readRestingHeartRate",
	"readRestingHeartRate(Ljava/time/Instant;Ljava/time/Instant;Lkotlin/jvm/functions/Function2;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
	0,
), suspend (Instant, Instant, suspend (ReadPageResult) -> Unit) -> Any? {
	/**
	 * The receiver is cast on each call, so a receiver that is not a HealthConnectRecordReader
	 * throws ClassCastException only when the read runs.
	 */
	override suspend operator fun invoke(
		from: Instant,
		to: Instant,
		onPage: suspend (ReadPageResult) -> Unit,
	) = (receiver as HealthConnectRecordReader).readRestingHeartRate(from, to, onPage)
}
