/*
 * Lays out the cart's price breakdown: the subtotal, a negated row for each positive deduction, an
 * optional promotion-name line, then a divider and the received amount in large primary-colour
 * text. Every breakdown row goes through AmountRow, which formats to two decimals. The final
 * amount is shown as passed in and is not recomputed from the rows above it.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun CartSectionSummary(
    totalAmount: Double,
    promotionDiscount: Double,
    discountAmount: Double,
    memberDiscount: Double,
    couponDiscount: Double,
    roundingAmount: Double,
    promotionNames: List<String>,
    finalAmount: Double
) {
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The subtotal row is always shown, even when it is zero.
        AmountRow("小计", totalAmount)

        // Deduction rows appear only for strictly positive values, and zero or negative values
        // hide the row; the amount is negated, so 3.5 shows as ¥-3.50.
        if (promotionDiscount > 0.0) {
            AmountRow("促销", -promotionDiscount, PosColor.warningDark)
        }

        if (discountAmount > 0.0) {
            AmountRow("折扣", -discountAmount, PosColor.success)
        }

        if (memberDiscount > 0.0) {
            AmountRow("会员", -memberDiscount, PosColor.success)
        }

        if (couponDiscount > 0.0) {
            AmountRow("优惠券", -couponDiscount, PosColor.success)
        }

        // Rounding follows the same rule, so a negative rounding amount is never listed.
        if (roundingAmount > 0.0) {
            AmountRow("抹零", -roundingAmount, PosColor.success)
        }

        // Names show only alongside a listed promotion row, joined with 、 and held to one line, so
        // a long list is cut off.
        if (promotionDiscount > 0.0 && promotionNames.isNotEmpty()) {
            Text(
                text = "促销：" + promotionNames.joinToString("、"),
                color = PosColor.warningDark,
                fontSize = 10.sp,
                maxLines = 1
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "实收",
                color = PosColor.ink500,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // Formatted like AmountRow but without the sign flip, so a finalAmount of 98.0 shows
            // as ¥98.00.
            Text(
                text = "¥${"%.2f".format(finalAmount)}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** 金额行：左标签，右金额（两位小数）。 */
@Composable
private fun AmountRow(label: String, amount: Double, color: androidx.compose.ui.graphics.Color = PosColor.ink500) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = PosColor.ink500, fontSize = 12.sp)
        Text("¥${"%.2f".format(amount)}", color = color, fontSize = 12.sp)
    }
}
