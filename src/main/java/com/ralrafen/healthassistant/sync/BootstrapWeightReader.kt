/*
 * Binds a HealthConnectRecordReader to readWeight as a suspend function of a time range and a page
 * callback, so weight reads fit wherever that reader shape is accepted.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.ReadPageResult
import java.time.Instant
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BootstrapWeightReader(receiver: Any) : FunctionReferenceImpl(
	4,
	receiver,
	HealthConnectRecordReader::class.java,
	"readWeight",
	"readWeight(Ljava/time/Instant;Ljava/time/Instant;Lkotlin/jvm/functions/Function2;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
	0,
), suspend (Instant, Instant, suspend (ReadPageResult) -> Unit) -> Any? {
	/**
	 * The receiver is cast on each call, so a receiver that is not a HealthConnectRecordReader
	 * throws ClassCastException when the read runs.
	 */
	override suspend operator fun invoke(
		from: Instant,
		to: Instant,
		onPage: suspend (ReadPageResult) -> Unit,
	) = (receiver as HealthConnectRecordReader).readWeight(from, to, onPage)
}
