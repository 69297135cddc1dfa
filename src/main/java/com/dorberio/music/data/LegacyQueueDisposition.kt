/*
 * An enum of three constants with no data or behavior of its own.
 */
package com.dorberio.music.data

enum class LegacyQueueDisposition {
    COMPLETE,
    PENDING_RECONCILIATION,
    PRIMARY_UNCONFIRMED,
}
