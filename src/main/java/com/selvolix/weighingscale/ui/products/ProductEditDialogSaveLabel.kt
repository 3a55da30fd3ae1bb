/*
 * Composable content for the save button inside a Row: a check icon, a 4 dp gap and a bold label.
 */
package com.selvolix.weighingscale.ui.products

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Save button content; asks for confirmation while a unit change is pending. */
@Composable
internal fun RowScope.ProductEditDialogSaveLabel(
    unitChangeConfirm: MutableState<Pair<String, String>?>,
) {
    Icon(Icons.Default.Check, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    // A non-null pair means ProductEditDialogSubmit paused on a unit change. The label then
    // switches to the confirmation prompt, so the next press confirms it.
    Text(if (unitChangeConfirm.value != null) "⚠ 确认修改单位" else "保存", fontWeight = FontWeight.Bold)
}
