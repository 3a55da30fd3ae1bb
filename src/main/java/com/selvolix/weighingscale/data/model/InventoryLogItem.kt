/*
 * Holds one inventory change record and derives a display label and a signed change amount from
 * it. Known type codes map to Chinese labels, unknown codes show unchanged, and an empty code
 * shows "变动".
 */
package com.selvolix.weighingscale.data.model

/**
 * 库存变动日志条目。
 */
data class InventoryLogItem(
    val id: String = "",
    val productId: String = "",
    val productName: String = "",
    val barcode: String = "",
    val type: String = "",
    val quantity: Int = 0,
    val beforeQuantity: Int = 0,
    val afterQuantity: Int = 0,
    val reason: String = "",
    val operator: String = "",
    val createdAt: String = ""
) {
    /**
     * Matching uses the lowercased type, so "STOCK_IN" also gives "入库".
     */
    val typeLabel: String
        get() = when (type.lowercase()) {
            "stock_in"      -> "入库"
            "sale"          -> "销售"
            "adjust"        -> "调整"
            "transfer_in"   -> "调入"
            "transfer_out"  -> "调出"
            "check"         -> "盘点"
            "refund"        -> "退货"
            else            -> type.ifEmpty { "变动" }
        }

    // quantity 为 0 时按前后数量差计算
    val delta: Int get() = if (quantity != 0) quantity else afterQuantity - beforeQuantity

    /**
     * A zero delta counts as an increase: quantity 0 with before 5 and after 5 gives delta 0, so
     * this is true.
     */
    val isIncrease: Boolean get() = delta >= 0
}
