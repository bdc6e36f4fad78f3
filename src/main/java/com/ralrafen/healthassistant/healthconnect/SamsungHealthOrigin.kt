/*
 * Recognizes Samsung Health as a data source by matching a package name, or a record's data-origin
 * package, against one constant.
 */
package com.ralrafen.healthassistant.healthconnect

import androidx.health.connect.client.records.Record

/**
 * Identifies records written by Samsung Health.
 */
object SamsungHealthOrigin {
    const val PACKAGE_NAME = "com.sec.android.app.shealth"

    /**
     * Exact, case-sensitive comparison with no trimming.
     */
    fun isSamsungHealth(packageName: String): Boolean = packageName == PACKAGE_NAME

    fun isSamsungHealth(record: Record): Boolean =
        isSamsungHealth(record.metadata.dataOrigin.packageName)
}
