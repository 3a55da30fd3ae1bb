/*
 * Membership tiers, each with a display name, a discount factor and a points rate.
 */
package com.selvolix.weighingscale.data.model

enum class MemberLevel(
    val displayName: String,
    val discount: Double,
    val pointsRate: Double
) {
    NORMAL("普通会员", 1.0, 1.0),
    SILVER("银卡会员", 0.98, 1.2),
    GOLD("金卡会员", 0.95, 1.5),
    DIAMOND("钻石会员", 0.90, 2.0);

    companion object {
        fun fromString(value: String): MemberLevel {
            // Accepts the enum name or the display name; unknown input falls back to NORMAL.
            return entries.find { it.name == value || it.displayName == value } ?: NORMAL
        }
    }
}
