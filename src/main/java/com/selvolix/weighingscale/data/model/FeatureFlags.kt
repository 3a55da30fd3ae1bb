package com.selvolix.weighingscale.data.model

/**
 * 功能开关容器。
 *
 * Android 端按 [isEnabled] 判定 true / false 或 1 / 0。未知 key 默认放行。
 */
data class FeatureFlags(val raw: Map<String, Any> = emptyMap()) {

    /**
     * true / 非 0 数字 / "1" / "true"（忽略大小写） → 启用。
     * false / 0 / 其余字符串 → 关闭。
     * key 不存在或为其他类型 → [defaultWhenMissing]。
     */
    fun isEnabled(key: String, defaultWhenMissing: Boolean = true): Boolean {
        // Only a missing key reaches this fallback, because the map type holds no null values.
        val value = raw[key] ?: return defaultWhenMissing
        // toInt() truncates, so 0.5 reads as off. Any string other than "true" or "1" reads as
        // off, but other types use the default.
        return when (value) {
            is Boolean -> value
            is Number  -> value.toInt() != 0
            is String  -> value.equals("true", ignoreCase = true) || value == "1"
            else       -> defaultWhenMissing
        }
    }

    /** raw 是否为空。 */
    val isEmpty: Boolean get() = raw.isEmpty()

    companion object {
        // 标准 key（Android 端统一判定入口使用）
        const val KEY_AI_RECOGNIZE        = "ai_recognize"
        const val KEY_MEMBER              = "member"
        const val KEY_MEMBER_RECHARGE     = "member_recharge"
        const val KEY_CART_EDIT_PRODUCT   = "cart_edit_product"
        const val KEY_DELIVERY            = "delivery"
        const val KEY_GROUP_BUY           = "group_buy"
        const val KEY_POINTS_MALL         = "points_mall"
        const val KEY_SHELF_LIFE          = "shelf_life"
    }
}
