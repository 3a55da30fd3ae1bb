/*
 * Fills a print-label button row with an icon, an 8 dp gap and a caption chosen by whether the
 * product is weighed; the RowScope extension invoke means it runs inside a Row-based content slot.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.Product

/**
 * 打印标签按钮内容组件
 */
class PrintLabelButtonContent(private val product: Product) {
    @Composable
    operator fun RowScope.invoke() {
        // The icon has no content description, so accessibility services announce only the caption
        // beside it.
        Icon(
            imageVector = Icons.Filled.Label,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Weighted products read "打印价签" (print price tag), and all others read "打印标签".
        Text(
            text = if (product.isWeightedProduct) "打印价签" else "打印标签",
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
