/*
 * Carries an exchange's outcome: what was exchanged, its pricing, and the stock level afterward.
 */
package com.selvolix.weighingscale.data.model

/**
 * Without arguments, quantity is 1 and both amounts are 1.0.
 */
data class ExchangeResult(
    val exchange_no: String = "",
    val event_name: String = "",
    val product_name: String = "",
    val quantity: Int = 1,
    val unit_price: Double = 1.0,
    val total_amount: Double = 1.0,
    val new_stock: Int = 0,
    val exchange_date: String = "",
)
