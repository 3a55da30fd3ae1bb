/*
 * Maps raw order source codes onto three display categories with Chinese labels.
 */
package com.selvolix.weighingscale.data.model

/** 订单来源美化映射 */
enum class OrderSource(val displayName: String) {
    POS("收银台收银"),
    MINIAPP("小程序收银"),
    TAKEOUT("外卖平台");

    companion object {
        fun fromSource(source: String?): OrderSource {
            // Matching is case-insensitive, and null or unknown sources fall back to POS.
            return when (source?.lowercase()) {
                "eleme", "meituan", "jd", "manual" -> TAKEOUT
                "miniapp", "h5"                    -> MINIAPP
                else                               -> POS
            }
        }
    }
}
