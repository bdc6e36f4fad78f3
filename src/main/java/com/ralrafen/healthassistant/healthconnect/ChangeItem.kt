package com.ralrafen.healthassistant.healthconnect

import com.ralrafen.healthassistant.transport.TransportOperation

/**
 * One change handed on by [HealthConnectChangesReader.drainTypeStream]: an operation to send
 * (an upsert or a delete), or an upserted record that the mappers skipped or rejected.
 */
sealed class ChangeItem {
    data class Operation(val operation: TransportOperation) : ChangeItem()

    data class Skipped(val recordId: String, val reason: String) : ChangeItem()

    data class Rejected(val recordId: String, val reason: String) : ChangeItem()
}
