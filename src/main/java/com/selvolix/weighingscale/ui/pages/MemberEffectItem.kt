/*
 * Shows member-order statistics from caller-computed values: order count, member spend, its share
 * of net receipts and spend per member order.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 会员拉动效果卡；数据由外层预计算。
 */
@Composable
internal fun LazyItemScope.RepMemberEffectCard(
        memberOrders: List<Order>,
        memberAmt: Double,
        net: Double,
) {
    RepCard("会员拉动效果") {
        RepRow("会员订单", "${memberOrders.size} 笔")
        RepRow("会员消费额", "¥${formatMoney(memberAmt)}", PosColor.success)
        // The share shows a dash unless net is positive; memberAmt 30 with net 120 gives 25.0%.
        RepRow(
                "占实收比例",
                if (net > 0) String.format("%.1f%%", memberAmt / net * 100) else "—"
        )
        // The dash avoids dividing by zero orders.
        RepRow(
                "会员人均",
                if (memberOrders.isNotEmpty()) "¥${formatMoney(memberAmt / memberOrders.size)}" else "—"
        )
    }
}
