/*
 * Holds the session, status, package and message of one install outcome.
 */
package com.zaltazo.iplaykiosk

data class InstallResult(
    val sessionId: Int,
    val status: Int,
    val packageName: String,
    val message: String,
)
