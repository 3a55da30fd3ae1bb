/*
 * Renders one label template as a selectable card. A tap on the card or on its radio button calls
 * onSelect, and isSelected sets both the brand border and the tinted background. Under the name it
 * shows the size in millimetres and a print-direction tag. Four text buttons pass toggle, preview,
 * edit and delete back to the caller. The card keeps no state, so the caller must pass a new
 * isSelected after onSelect for the highlight to move.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 标签模板卡片：点选设为当前，可切换打印方向、打印预览、编辑、删除 */
@Composable
fun LabelCard(
    template: LabelTemplate,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
    onToggleDirection: () -> Unit,
    onEdit: () -> Unit = {},
    onDelete: () -> Unit,
) {
    // The card and the radio button both call onSelect. A tap on either one selects the template.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        border = if (isSelected) BorderStroke(2.dp, PosColor.brand) else null,
        colors = CardDefaults.cardColors(containerColor = if (isSelected) PosColor.brand50 else PosColor.white),
    ) {
        Row(Modifier.padding(PosSpace.sm), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = isSelected, onClick = onSelect)
            Column(Modifier.weight(1f)) {
                // The default marker is added only when isDefault is true. Otherwise the name
                // shows alone.
                Text(template.name + if (template.isDefault) "（默认）" else "", fontWeight = FontWeight.Bold, color = PosColor.ink900)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Example: width 40 and height 30 show as 40×30mm.
                    Text("${template.width}×${template.height}mm", fontSize = 12.sp, color = PosColor.ink500)
                    Spacer(Modifier.width(8.dp))
                    // Only printDirection 1 reads as reverse, and every other value shows forward.
                    // The function returned by LabelCardDirectionLabel is called with this Row's
                    // scope.
                    LabelCardDirectionLabel(if (template.printDirection == 1) "反向打印" else "正向打印")(this)
                }
            }
            // The card shows the current direction but does not flip it. onToggleDirection must
            // change the template for the tag to update.
            TextButton(onClick = onToggleDirection) { Text("切换方向") }
            TextButton(onClick = onPreview) { Text("打印预览") }
            TextButton(onClick = onEdit) { Text("编辑") }
            TextButton(onClick = onDelete) { Text("删除", color = PosColor.danger) }
        }
    }
}
