/*
 * Shows six discount amounts as labelled rows, each formatted by formatMoney with a yen prefix; it
 * emits only rows, so the caller supplies the enclosing card.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.Composable

import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun PromotionDiscountDetailContent(
    orderDisc: Double,
    promoDisc: Double,
    memberDisc: Double,
    couponDisc: Double,
    itemDisc: Double,
    rounding: Double,
) {
    RepRow("整单折扣", "¥${formatMoney(orderDisc)}")
    // Only the promotion row gets a highlight colour.
    RepRow("促销优惠", "¥${formatMoney(promoDisc)}", PosColor.warningDark)
    RepRow("会员折扣", "¥${formatMoney(memberDisc)}")
    RepRow("优惠券抵扣", "¥${formatMoney(couponDisc)}")
    RepRow("单品折扣", "¥${formatMoney(itemDisc)}")
    RepRow("抹零", "¥${formatMoney(rounding)}")
}
