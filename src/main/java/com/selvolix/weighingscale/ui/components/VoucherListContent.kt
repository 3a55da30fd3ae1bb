/*
 * Renders member coupons as selectable cards inside a lazy list. An instance is itself a function
 * over LazyListScope, so a caller can pass it wherever a lazy-list builder is expected, and
 * invoking it adds one item per coupon. Each card shows that coupon's discount on safeFinalAmount
 * and reports taps through onSelect. The selected card is found by comparing coupon ids, not
 * object identity.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.MemberCoupon

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * All inputs are fixed at construction, so showing new coupons or a new selection needs a new
 * instance.
 */
internal class VoucherListContent(
    private val coupons: List<MemberCoupon>,
    private val selectedVoucher: MemberCoupon?,
    private val safeFinalAmount: Double,
    private val onSelect: (MemberCoupon) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Coupon ids become item keys, so duplicate ids would break Compose's unique-key rule.
        // Discounts are clamped to between 0 and the amount: with an amount of 50, a computed 80
        // shows as 50 and a computed -5 as 0. Remembering the click lambda on onSelect and coupon
        // keeps it stable across recompositions.
        scope.items(
            count = coupons.size,
            key = { index -> coupons[index].id },
            itemContent = { index ->
                val coupon = coupons[index]
                val isSelected = selectedVoucher?.id == coupon.id
                val discount =
                    coupon
                        .calculateDiscount(safeFinalAmount, emptyList())
                        .coerceAtLeast(0.0)
                        .coerceAtMost(safeFinalAmount)

                Surface(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember(onSelect, coupon) { { onSelect(coupon) } }),
                    shape = RoundedCornerShape(12.dp),
                    color =
                        if (isSelected) {
                            // A selected card gets a filled primary container with a 2dp primary
                            // border. Other cards get a half-transparent surface variant with no
                            // border.
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                        },
                    border =
                        if (isSelected) {
                            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                        } else {
                            null
                        },
                ) {
                    // The card receives the clamped discount and the same amount it was computed
                    // against.
                    VoucherCardContent(
                        coupon = coupon,
                        estimatedDiscount = discount,
                        finalAmount = safeFinalAmount,
                    )
                }
            },
        )
    }
}
