package com.selvolix.weighingscale.data.model

/**
 * Store Stock Item
 * 单店库存详情数据
 */
data class StoreStockItem(
    val productId: String = "",      // 商品ID
    val barcode: String = "",
    val name: String = "",
    val category: String = "",
    val stock: Int = 0,
    val price: Double = 0.0,          // 销售价
    val cost: Double = 0.0,
    val unit: String = "件",
    val updatedAt: String = ""
) {
    /**
     * Check if stock is low
     */
    fun isLowStock(): Boolean = stock <= LOW_STOCK_THRESHOLD

    companion object {
        /**
         * The check is inclusive, so stock of exactly 10, zero or negative counts as low.
         */
        const val LOW_STOCK_THRESHOLD = 10
    }
}
