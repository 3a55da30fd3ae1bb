package com.selvolix.weighingscale.data.model

// ── Exchange Event ────────────────────────────────────────
data class ExchangeEvent(
    val id: Int = 0,
    val name: String = "",
    val event_name: String = "",
    val main_product_id: String = "",
    val exchange_product_id: String? = null,
    val product_name: String = "",
    val original_price: Double = 0.0,
    val exchange_price: Double = 1.0,
    val stock: Int = 0,
    val barcode: String = "",
    val supplier: String = "",
    val supported: Boolean = false,
    val matched_by: String = "",
    val scanned_product_id: String? = null,
    val scanned_product_name: String = "",
    val scanned_barcode: String = "",
    val main_product_name: String = "",
    val main_product_barcode: String = "",
    val main_product_price: Double = 0.0,
    val main_product_stock: Int = 0,
    val exchange_product_name: String? = null,
    val exchange_product_barcode: String? = null,
    val exchange_product_price: Double? = null,
)
