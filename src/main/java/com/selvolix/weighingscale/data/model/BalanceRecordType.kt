/*
 * Lists five balance entry kinds, each with a display name; BalanceRecord defaults to RECHARGE.
 */
package com.selvolix.weighingscale.data.model

enum class BalanceRecordType(val displayName: String) {
    RECHARGE("充值"),
    CONSUME("消费"),
    REFUND("退款"),
    GIFT("赠送"),
    ADJUST("调整")
}
