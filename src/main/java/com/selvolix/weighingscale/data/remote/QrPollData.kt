/*
 * Polled QR status data; each field is nullable and defaults to null.
 */
package com.selvolix.weighingscale.data.remote

data class QrPollData(
    val status: String? = null,
    val imageUrl: String? = null,
    val path: String? = null,
    val leftSeconds: Int? = null,
    val filename: String? = null
)
