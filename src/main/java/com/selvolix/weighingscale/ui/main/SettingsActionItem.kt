/*
 * Two overloads of a tappable settings row. The four-argument one forwards to the full version
 * with the brand tint. The full version lays out an icon, a text column and a trailing chevron in
 * one clickable Row.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSize
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 按位置传点击回调的写法（标题, 说明, 图标, 点击） */
@Composable
fun SettingsActionItem(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) =
    SettingsActionItem(title, subtitle, icon, iconTint = PosColor.brand, onClick = onClick)

/** 可点击的设置行：图标 + 标题 + 说明（subtitle 或 description）+ 右箭头 */
@Composable
fun SettingsActionItem(
    title: String,
    subtitle: String = "",
    icon: ImageVector,
    iconTint: Color = PosColor.brand,
    description: String = subtitle,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the padded area of the row also responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = PosSpace.lg, vertical = PosSpace.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon with no content description; its tint can be overridden through
        // iconTint.
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(PosSize.iconMd))
        Spacer(Modifier.width(PosSpace.md))
        // weight(1f) gives the text column all remaining width, which pushes the chevron to the
        // end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = PosColor.ink800)
            // description defaults to subtitle, so passing only subtitle shows it; an explicit
            // empty description hides the line even when subtitle is set.
            if (description.isNotEmpty()) Text(description, fontSize = 12.sp, color = PosColor.ink500)
        }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = PosColor.ink400)
    }
}
