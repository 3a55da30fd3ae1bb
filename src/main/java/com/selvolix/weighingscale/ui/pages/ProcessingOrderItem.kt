/*
 * One line of a processing order; the type defaults to input and the unit to 斤.
 */
package com.selvolix.weighingscale.ui.pages

data class ProcessingOrderItem(
    val itemType: String = "input",
    val productName: String = "",
    val quantity: Double = 0.0,
    val unit: String = "斤"
)
