/*
 * Emits one fixed 11 sp text label into the caller's layout, called as PurchaseLabel(scope)
 * through invoke.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object PurchaseLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("采购", fontSize = 11.sp)
    }
}
