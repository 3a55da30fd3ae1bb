/*
 * Pairs each display label with a PaymentMethod and keeps the fixed set of these pairs in one
 * shared list.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.PaymentMethod

/** 支付方式分类 */
data class PaymentCategory(val label: String, val method: PaymentMethod) {
    companion object {
        /**
         * Nine entries in the written order; every label and every PaymentMethod appears exactly
         * once, so each method maps to one label.
         */
        val entries = listOf(
            PaymentCategory("聚合支付",    PaymentMethod.WECHAT),
            PaymentCategory("现金支付",    PaymentMethod.CASH),
            PaymentCategory("收款记账",    PaymentMethod.OTHER),
            PaymentCategory("个人转账码",  PaymentMethod.ALIPAY),
            PaymentCategory("聚合支付固定码", PaymentMethod.UNION_PAY),
            PaymentCategory("收钱吧",      PaymentMethod.SHOUQIANBA),
            PaymentCategory("代金券",      PaymentMethod.COUPON),
            PaymentCategory("会员余额支付", PaymentMethod.MIXED),
            PaymentCategory("会员卡/储值",  PaymentMethod.MEMBER_CARD)
        )
    }
}
