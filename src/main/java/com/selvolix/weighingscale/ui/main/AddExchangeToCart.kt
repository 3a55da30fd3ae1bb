/*
 * Click callback that adds the pending exchange item to the cart via the view model, then confirms
 * with a short toast.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast

// ── 加入购物车（换购结算） ────────────────────────────────────────────
internal class AddExchangeToCart(
    val viewModel: MainViewModel,
    val exchangeCtx: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.addExchangeToCart()
        Toast.makeText(
            exchangeCtx,
            "已加入购物车，请随购物车统一结算",
            Toast.LENGTH_SHORT
        ).show()
    }
}
