/*
 * Supplies the plain text label, meaning close, for an alert button's row content.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AlertCloseButtonText() {
    Text("关闭")
}
