/*
 * Defines the side navigation entries, each pairing a Material icon with a Chinese label and a
 * short description. The visible flag can hide an entry, and featureFlagKey maps a few entries to
 * feature flag keys so callers can gate them. Every other entry returns null from featureFlagKey.
 * No entry sets badge, so it stays at its default of zero.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Blender
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 侧边导航项枚举
 */
enum class SideNavItem(
    val icon: ImageVector,
    val label: String,
    val description: String = "",
    val badge: Int = 0,
    val visible: Boolean = true
) {
    /**
     * Declaration order fixes each entry's ordinal and the order in which entries are listed.
     */
    POS(Icons.Default.PointOfSale, "收银台", "扫码购物、快速结算"),
    EXCHANGE(Icons.Default.CardGiftcard, "核销兑奖", "团购券核销·一元换购兑奖"),
    /**
     * VOICE_PRODUCT, AI_RECOGNIZE and PROCESSING pass visible = false, while all other entries
     * keep the default of true.
     */
    VOICE_PRODUCT(Icons.Default.Mic, "语音建品", "\"瓜子28元/斤\"→自动建品", visible = false),
    AI_RECOGNIZE(Icons.Default.CameraAlt, "AI商品识别", "拍照识别非标品·秤重加购", visible = false),
    PROCESSING(Icons.Default.Blender, "加工管理", "拆包·切配·BOM扣减", visible = false),
    PRODUCT_MANAGE(Icons.Default.ShoppingBag, "商品管理", "商品增删改查"),
    INVENTORY(Icons.Default.Inventory, "库存管理", "库存查询、调整"),
    PROMOTION(Icons.Default.LocalOffer, "促销管理", "折扣活动、特价商品"),
    ORDER(Icons.Default.Receipt, "订单管理", "历史订单、退款重打"),
    DELIVERY(Icons.Default.LocalShipping, "配送管理", "配送单、状态跟踪"),
    REPORT(Icons.Default.BarChart, "报表管理", "销售统计、营业报表"),
    MEMBER(Icons.Default.People, "会员管理", "会员档案、积分充值"),
    SPLIT_LABEL(Icons.Default.QrCode, "分割称重", "生鲜分割·称重打印标签"),
    AI_ALERTS(Icons.Default.NotificationsActive, "异常告警", "实时监控·即时处理");

    /**
     * 此 NavItem 对应的 feature flag key（无对应 key 时为 null）
     */
    val featureFlagKey: String?
        get() = when (this) {
            // Only DELIVERY, AI_RECOGNIZE and MEMBER map to a flag key; AI_RECOGNIZE also has
            // visible = false.
            DELIVERY -> "delivery"
            AI_RECOGNIZE -> "ai_recognize"
            MEMBER -> "member"
            else -> null
        }
}
