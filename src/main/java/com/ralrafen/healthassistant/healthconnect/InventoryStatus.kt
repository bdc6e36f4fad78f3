package com.ralrafen.healthassistant.healthconnect

/** Top-level inventory classification. */
enum class InventoryStatus {
    /** One or more required types is denied. */
    NO_ACCESS,

    /** Reading one or more required types failed. */
    READ_FAILED,

    /** Every required type was readable and contained no local records. */
    EMPTY,

    /** Readable data exists only from unsupported or unknown sources. */
    ONLY_UNSUPPORTED_SOURCES,

    /** At least one syncable record type has an upload-eligible record. */
    HAS_DATA,
}
