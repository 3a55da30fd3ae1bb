/*
 * Renders a settings section inside a parent column: two switches, optional USB printer ID fields
 * and a row of navigation buttons. It holds no state of its own. Every edit builds a new
 * CashierSettings with copy and passes it to onSettingsChange, so the caller must store that
 * object and pass it back before the switches and text fields show the change. The three buttons
 * only forward clicks to their callbacks and never touch settings.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Declared on ColumnScope, so it can only be called from inside a Column, which stacks the
 * children it emits in order.
 */
@Composable
internal fun ColumnScope.SettingsSectionContent(
    settings: CashierSettings,
    onSettingsChange: (CashierSettings) -> Unit,
    onTemplateManagementClick: () -> Unit,
    onStoreCodeClick: () -> Unit,
    onDeviceInfoClick: () -> Unit
) {
    // Each switch replaces exactly one flag and leaves every other field unchanged, including the
    // stored VID and PID.
    SettingsSwitchItem(
        "自动打印小票",
        settings.autoPrintReceipt,
        { onSettingsChange(settings.copy(autoPrintReceipt = it)) }
    )
    SettingsSwitchItem(
        "自动打印价签",
        settings.labelPrinterEnabled,
        { onSettingsChange(settings.copy(labelPrinterEnabled = it)) }
    )

    // The ID fields and hint are composed only while the label printer flag is on. Switching it
    // off hides them but keeps the saved VID and PID in settings.
    if (settings.labelPrinterEnabled) {
        Text(
            "价签打印机已连接",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp)
        )
        // Each field takes half the row through weight(1f). Input is trimmed and stripped of
        // commas before hex parsing, so " 1,6d1" stores 0x16D1 (5841) and is shown back as "16D1".
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // VID/PID are shown and entered as hexadecimal; 0 means "not set"
            OutlinedTextField(
                value = if (settings.labelPrinterVid == 0) "" else "%X".format(settings.labelPrinterVid),
                onValueChange = { v ->
                    onSettingsChange(settings.copy(labelPrinterVid = v.trim().replace(",", "").toIntOrNull(16) ?: 0))
                },
                label = { Text("VID (十六进制)", style = MaterialTheme.typography.labelSmall) },
                singleLine = true,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(fontSize = 14.sp),
                placeholder = { Text("16d1", style = MaterialTheme.typography.labelSmall) }
            )
            // Parsed exactly like VID. The shown text is rebuilt from the stored number, so typing
            // "00ef" is redisplayed as "EF". Any text that fails hex parsing, such as "0x10" or
            // "g1", stores 0 and clears the field.
            OutlinedTextField(
                value = if (settings.labelPrinterPid == 0) "" else "%X".format(settings.labelPrinterPid),
                onValueChange = { v ->
                    onSettingsChange(settings.copy(labelPrinterPid = v.trim().replace(",", "").toIntOrNull(16) ?: 0))
                },
                label = { Text("PID (十六进制)", style = MaterialTheme.typography.labelSmall) },
                singleLine = true,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(fontSize = 14.sp),
                placeholder = { Text("00ef", style = MaterialTheme.typography.labelSmall) }
            )
        }
        Text(
            "VID不为0时优先用VID匹配(最精确)。留空则用名称匹配。查看设备信息页面获取实际VID。",
            fontSize = 11.sp,
            color = PosColor.ink500,
            modifier = Modifier.padding(start = 16.dp, top = 4.dp)
        )
    }

    // A spacer and a divider at 20% alpha separate the switches and printer fields from the button
    // row.
    Spacer(Modifier.height(8.dp))
    Divider(color = PosColor.ink500.copy(alpha = 0.2f))

    // Three outlined buttons share the row equally through weight(1f). Each is tinted in its own
    // theme colour with a border at 30% alpha of that colour, and each only invokes its callback.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = onTemplateManagementClick,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = PosColor.brand
            ),
            border = BorderStroke(1.dp, PosColor.brand.copy(alpha = 0.3f))
        ) {
            Text("打印设置", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        }
        OutlinedButton(
            onClick = onDeviceInfoClick,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = PosColor.warningDark
            ),
            border = BorderStroke(1.dp, PosColor.warningDark.copy(alpha = 0.3f))
        ) {
            Text("设备信息", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        }
        OutlinedButton(
            onClick = onStoreCodeClick,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = PosColor.successDark
            ),
            border = BorderStroke(1.dp, PosColor.successDark.copy(alpha = 0.3f))
        ) {
            Text("停车码/小程序", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        }
    }
    // This caption sits below the whole button row, not under a single button, and is padded only
    // at the start and bottom.
    Text(
        "设置小票/价签的打印格式、内容和样式",
        fontSize = 11.sp,
        color = PosColor.ink500,
        modifier = Modifier.padding(start = 16.dp, bottom = 4.dp)
    )
}
