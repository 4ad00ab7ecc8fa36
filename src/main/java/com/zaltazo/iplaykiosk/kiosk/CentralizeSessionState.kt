/*
 * Holds one process-wide session flag and owner, changed through update or clear and read through
 * snapshot; all three synchronize on the object, so a snapshot never mixes fields from two writes.
 */
package com.zaltazo.iplaykiosk.kiosk

import java.util.Locale

object CentralizeSessionState {

    @Volatile
    private var active: Boolean = false

    @Volatile
    private var updatedAtMs: Long = 0L

    @Volatile
    private var owner: String = ""

    @Synchronized
    fun update(active: Boolean, owner: String) {
        this.active = active
        // The owner is normalized, so " ab " is stored as "AB".
        this.owner = owner.trim().uppercase(Locale.US)
        updatedAtMs = System.currentTimeMillis()
    }

    @Synchronized
    fun clear() {
        active = false
        owner = ""
        updatedAtMs = System.currentTimeMillis()
    }

    @Synchronized
    fun snapshot(): CentralizeSessionSnapshot {
        return CentralizeSessionSnapshot(
            active = active,
            owner = owner,
            updatedAtMs = updatedAtMs,
        )
    }
}
