/*
 * Wraps QrPollData in a code/message envelope, every field optional.
 */
package com.selvolix.weighingscale.data.remote

data class QrPollResp(
    val code: Int? = null,
    val message: String? = null,
    val data: QrPollData? = null
)
