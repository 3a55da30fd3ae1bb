/*
 * Holds the data for one price label. Only barcode, name and price are required. Unit defaults to
 * "件", numbers default to zero, text fields default to empty, there is no template and cost price
 * is hidden.
 */
package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.LabelTemplate

data class PriceLabel(
    val barcode: String,
    val name: String,
    val price: Double,
    val memberPrice: Double = 0.0,
    val unit: String = "件",
    val weight: Double = 0.0,
    val productionDate: String = "",
    val expiryDate: String = "",
    val origin: String = "",
    val spec: String = "",
    val grade: String = "",
    val isStandard: Boolean = true,
    val labelTemplate: LabelTemplate? = null,
    val showCostPrice: Boolean = false
)
