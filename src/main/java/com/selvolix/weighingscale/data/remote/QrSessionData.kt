/*
 * Describes a QR session; each field is nullable and defaults to null.
 */
package com.selvolix.weighingscale.data.remote

data class QrSessionData(
    val ticket: String? = null,
    val uploadUrl: String? = null,
    val qrUrl: String? = null,
    val sceneLabel: String? = null,
    val expireSeconds: Int? = null
)
