/*
 * Shows the cash reconciliation rows in a titled report card, as one lazy list item.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ShiftCashItem(cashIn: Double, change: Double, shouldCash: Double) {
    RepCard("现金对账") {
        ShiftCashRows(cashIn, change, shouldCash)
    }
}
