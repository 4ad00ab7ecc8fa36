/*
 * Immutable copy of the session flag, its owner and last-change time.
 */
package com.zaltazo.iplaykiosk.kiosk

data class CentralizeSessionSnapshot(
    val active: Boolean,
    val owner: String,
    val updatedAtMs: Long,
)
