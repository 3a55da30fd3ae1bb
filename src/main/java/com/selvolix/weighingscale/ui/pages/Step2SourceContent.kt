/*
 * Shows the source product's name, plus its price and cost per unit, inside a padded column. A
 * warning line is added when no positive cost is known.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor

internal class Step2SourceContent(
    private val src: Product?,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(12.dp)) {
            // When src is null, the name falls back to "-".
            Text(
                "源商品：${src?.name ?: "-"}",
                color = PosColor.brandDark, fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // When src is null, this shows 0.00 for both price and cost, each per kg, because the
            // numbers default to 0.0 and the unit defaults to "kg".
            Text(
                "售价 ¥%.2f/%s   ·   成本 ¥%.2f/%s".format(
                    src?.price ?: 0.0, src?.unit ?: "kg",
                    src?.cost ?: 0.0, src?.unit ?: "kg",
                ),
                color = PosColor.brandDark, fontSize = 12.sp,
            )
            // A null src, or a cost of 0.0 or below, both show the warning.
            if ((src?.cost ?: 0.0) <= 0.0) {
                Text(
                    "⚠ 该商品成本未设置，建议到商品管理补录，否则利润统计为 0",
                    color = PosColor.warning, fontSize = 11.sp,
                )
            }
        }
    }
}
