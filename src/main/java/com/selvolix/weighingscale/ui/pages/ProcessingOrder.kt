/*
 * Immutable processing order header; a default instance is an unpack draft with id 0 and output
 * unit 斤.
 */
package com.selvolix.weighingscale.ui.pages

data class ProcessingOrder(
    val id: Long = 0,
    val orderNo: String = "",
    val type: String = "unpack",
    val status: String = "draft",
    val expectedQty: Double = 0.0,
    val outputUnit: String = "斤",
    val time: String = ""
)
