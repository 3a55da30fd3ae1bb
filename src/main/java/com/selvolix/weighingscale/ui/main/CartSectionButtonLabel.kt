/*
 * Renders the checkout button label: a prompt to choose goods while the cart is empty, otherwise
 * the final amount to two decimals, so 12.5 reads 结算 ¥12.50.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.CartItem

@Composable
internal fun RowScope.CartSectionButtonLabel(
    cartItems: List<CartItem>,
    finalAmount: Double
) {
    Text(
        text = if (cartItems.isEmpty()) "请选择商品" else "结算 ¥${"%.2f".format(finalAmount)}",
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}
