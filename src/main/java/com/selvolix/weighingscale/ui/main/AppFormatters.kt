package com.selvolix.weighingscale.ui.main

import java.math.BigDecimal
import java.math.RoundingMode

internal object AppFormatters {
    /** 金额保留至多两位小数，去掉末尾的 0：12.50 → ¥12.5。 */
    fun formatFlexibleMoney(amount: Double): String =
        "¥" + BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
