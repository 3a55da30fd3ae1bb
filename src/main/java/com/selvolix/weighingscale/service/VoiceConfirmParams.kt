/*
 * Bundles voice text, branch and confirmed product name, price, unit and category, each with a
 * default value.
 */
package com.selvolix.weighingscale.service

data class VoiceConfirmParams(
    val voice_text: String = "",
    val branch_id: String = "",
    val confirmed_name: String = "",
    val confirmed_price: Double = 0.0,
    val confirmed_unit: String = "斤",
    val confirmed_category: String = "散称"
)
