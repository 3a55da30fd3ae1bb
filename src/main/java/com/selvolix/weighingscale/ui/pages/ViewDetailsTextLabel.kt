package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Emits one fixed 11 sp text label into the caller's layout, called as ViewDetailsTextLabel(scope)
 * through invoke.
 */
internal object ViewDetailsTextLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("查看详情", fontSize = 11.sp)
    }
}
