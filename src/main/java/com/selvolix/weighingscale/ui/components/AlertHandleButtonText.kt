/*
 * Supplies the 13sp label, meaning handle, in the theme's success colour for an alert action
 * button's row content.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun RowScope.AlertHandleButtonText() {
    Text("处理", color = PosColor.success, fontSize = 13.sp)
}
