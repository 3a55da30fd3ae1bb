/*
 * Represents the ways a sale can be paid, each with the Chinese label shown to users, and turns
 * loose text into one of these kinds.
 */
package com.selvolix.weighingscale.data.model

/**
 * 支付方式
 */
enum class PaymentMethod(val displayName: String) {
    CASH("现金"),
    WECHAT("微信支付"),
    ALIPAY("支付宝"),
    UNION_PAY("银联卡"),
    SHOUQIANBA("收钱吧"),
    MEMBER_CARD("会员卡"),
    COUPON("代金券"),
    MIXED("组合支付"),
    OTHER("其他支付");

    companion object {
        /**
         * This never fails: " POS " trims to "POS", matches no constant name or label, lowercases
         * to "pos" and gives UNION_PAY, while empty or unknown text gives CASH.
         */
        fun fromString(value: String): PaymentMethod {
            val trimmed = value.trim()
            // 先按枚举名（忽略大小写）或显示名匹配，再按别名匹配，未识别时按现金处理
            return entries.firstOrNull {
                it.name.equals(trimmed, ignoreCase = true) || it.displayName == trimmed
            } ?: when (trimmed.lowercase()) {
                "wechat", "wx" -> WECHAT
                "alipay" -> ALIPAY
                "union_pay", "unionpay" -> UNION_PAY
                "shouqianba" -> SHOUQIANBA
                "member", "member_card", "balance" -> MEMBER_CARD
                "coupon", "代金券" -> COUPON
                "mixed" -> MIXED
                "other", "offline", "其他支付", "收款记账" -> OTHER
                "pos" -> UNION_PAY
                else -> CASH
            }
        }
    }
}
