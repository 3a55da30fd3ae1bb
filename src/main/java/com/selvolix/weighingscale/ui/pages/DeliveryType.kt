/*
 * Ways an order reaches the customer, each with a display label.
 */
package com.selvolix.weighingscale.ui.pages

enum class DeliveryType(val displayName: String) {
    STORE_DELIVERY("商家配送"),           // 商家自己派送员
    SELF_PICKUP("到店自提"),              // 客户自提
    THIRD_PARTY("第三方配送"),
    EXPRESS("快递配送")                   // 快递
}
