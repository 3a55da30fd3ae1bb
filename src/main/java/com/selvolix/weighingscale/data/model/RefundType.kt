/*
 * Three refund kinds, each carrying a Chinese label for display.
 */
package com.selvolix.weighingscale.data.model

enum class RefundType(val displayName: String) {
    FULL("整单退款"),
    PARTIAL("部分退款"),
    ITEM("单品退款")
}
