/*
 * Shows a small status tag for one sample product, decided only by its sample count.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

internal class SampleProductStatus(
    private val product: SampleProductInfo
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The threshold is 3: a count of 3 reads ✓ 可用 in success color, a count of 2 reads 需补充 in
        // warning color; text and color use the same test, so they always match.
        val `status` = if (this.product.sampleCount >= 3) "✓ 可用" else "需补充"
        val titleModifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        Text(
            text = status,
            modifier = titleModifier,
            color = if (this.product.sampleCount >= 3) PosColor.success else PosColor.warning,
            fontSize = 11.sp
        )
    }
}
