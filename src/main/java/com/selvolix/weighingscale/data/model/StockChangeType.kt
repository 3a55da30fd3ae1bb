/*
 * Enumerates the kinds of stock movement stored in StockRecord.type, each with a Chinese display
 * label.
 */
package com.selvolix.weighingscale.data.model

/**
 * Stock Change Type
 */
enum class StockChangeType(val displayName: String) {
    PURCHASE("采购入库"),
    SALE("销售出库"),
    RETURN("退货入库"),
    ADJUST("库存调整"),
    DAMAGE("损耗"),
    TRANSFER("调拨"),
    INVENTORY("盘点")
}
