package com.selvolix.weighingscale.ui.pages

/**
 * Summarises one order's sales and profit; cost and margin are recomputed on every read.
 */
internal data class OrderProfitRow(
    val orderNo: String,
    val createdAt: Long,
    val sales: Double,
    val profit: Double,
    val itemCount: Int,
    val costMissing: Int,
) {
    val cost get() = sales - profit
    /**
     * Sales 200 and profit 50 give 25.0; zero or negative sales give 0.0.
     */
    val rate get() = if (sales > 0) profit / sales * 100 else 0.0
}
