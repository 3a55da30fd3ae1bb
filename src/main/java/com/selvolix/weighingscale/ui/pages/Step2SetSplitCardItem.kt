/*
 * Totals the amount and cost of every previewed piece and derives the gross profit and its margin.
 * The results go into a warning-coloured card.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun LazyItemScope.Step2SetSplitCardItem(preview: List<SplitPiece>) {
    val totalAmt = preview.sumOf { it.amount }
    val totalCost = preview.sumOf { it.cost }
    val grossProfit = totalAmt - totalCost
    // For example, amounts totalling 200.0 and costs of 150.0 give a profit of 50.0 and a rate of
    // 25.0. A total amount of zero or less yields 0.0 and avoids dividing by zero.
    val grossProfitRate = if (totalAmt > 0) grossProfit / totalAmt * 100 else 0.0

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = PosColor.warningSoft)
    ) {
        Step2SetSplitCardContent(
            grossProfitRate = grossProfitRate,
            grossProfit = grossProfit,
            preview = preview,
            totalAmt = totalAmt,
            totalCost = totalCost
        )
    }
}
