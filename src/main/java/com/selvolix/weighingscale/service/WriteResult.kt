/*
 * Reports a write's outcome, a message and the byte count; every field must be supplied.
 */
package com.selvolix.weighingscale.service

data class WriteResult(
    val success: Boolean,
    val message: String,
    val bytesWritten: Int
)
