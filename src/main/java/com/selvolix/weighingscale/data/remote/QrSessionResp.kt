/*
 * Wraps QrSessionData in a nullable code, message and data envelope.
 */
package com.selvolix.weighingscale.data.remote

data class QrSessionResp(
    val code: Int? = null,
    val message: String? = null,
    val data: QrSessionData? = null
)
