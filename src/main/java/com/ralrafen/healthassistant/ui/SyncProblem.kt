package com.ralrafen.healthassistant.ui

/**
 * What needs the user's attention when a sync cannot finish, derived from the
 * worker outcome by [SyncProblemClassifier].
 */
enum class SyncProblem {
    /** 401 or 403: the backend rejected this device's key. */
    KEY_REJECTED,

    /** No network reaching the Backend API. */
    SERVER_UNREACHABLE,

    /** Backend API 5xx — the problem is on the server side. */
    SERVER_ERROR,

    /** Health Connect is present but not usable (SDK not installed / needs an update). */
    HEALTH_CONNECT_UNAVAILABLE,

    /** Permission for one or more Health Connect data types was revoked. */
    PERMISSION_REVOKED,

    /** The error reports a reconciliation requirement or target mismatch. */
    RECONCILIATION_REQUIRED,

    /** A Health Connect error reported without an HTTP status. */
    HEALTH_CONNECT_READ_FAILED,

    /** Anything else worth surfacing. */
    OTHER
}
