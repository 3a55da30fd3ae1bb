/*
 * Emits one fixed 12 sp text label into the caller's layout, called as DeleteProductLabel(scope)
 * through invoke.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object DeleteProductLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("删除商品", fontSize = 12.sp)
    }
}
