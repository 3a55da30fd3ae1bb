/*
 * Lists promotion kinds, each with a Chinese display label; a Promotion defaults to DISCOUNT.
 */
package com.selvolix.weighingscale.data.model

enum class PromotionType(val displayName: String) {
    DISCOUNT("折扣"),
    SECOND_DISCOUNT("第二件折扣"),
    GIFT("满赠"),
    POINTS_MULTIPLE("双倍积分")
}
