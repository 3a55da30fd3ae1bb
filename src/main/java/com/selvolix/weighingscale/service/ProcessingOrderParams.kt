/*
 * Groups a branch's processing order settings with its ProcessingItem list, which defaults to
 * empty.
 */
package com.selvolix.weighingscale.service

data class ProcessingOrderParams(
    val branch_id: String = "",
    val type: String = "unpack",
    val expected_output_quantity: Double = 0.0,
    val theoretical_waste_rate: Double = 0.0,
    val output_product_id: String? = null,
    val items: List<ProcessingItem> = emptyList()
)
