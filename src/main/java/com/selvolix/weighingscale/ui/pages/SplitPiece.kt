package com.selvolix.weighingscale.ui.pages

/** 拆分出来的一份 */
data class SplitPiece(
    val index: Int,
    val name: String,
    val weight: Double,
    val unitPrice: Double,
    val costPerKg: Double, // 每kg成本
    val barcode: String
) {
    /** 金额 = weight × unitPrice */
    val amount: Double get() = round2(weight * unitPrice)

    /** 成本 = weight × costPerKg */
    val cost: Double get() = round2(weight * costPerKg)

    /** 利润 = 金额 - 成本 */
    val profit: Double get() = round2(amount - cost)

    /** 毛利率(%) = 利润 / 金额 * 100 */
    val profitRate: Double get() = if (amount > 0) (profit / amount * 100) else 0.0
}
