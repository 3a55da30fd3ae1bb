package com.selvolix.weighingscale.ui.main

/**
 * Data class representing a 0-price product alert.
 */
data class ZeroPriceAlert(
    val productName: String = "",
    val barcode: String = "",
    val suggestPrice: Double = 0.0
)
