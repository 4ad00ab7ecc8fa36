/*
 * Outcome of one lock decision: locked flag, shown reason, seconds left.
 */
package com.zaltazo.iplaykiosk.kiosk

data class LockState(
    val locked: Boolean,
    val reason: String,
    val secondsRemaining: Long,
)
