package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 客显屏设置：启用/分屏开关、背景色与文字色（十六进制）、结账后清屏 */
@Composable
fun ColumnScope.CashDisplaySettingsContent(settings: CashierSettings, onSettingsChange: (CashierSettings) -> Unit) {
    DisplaySettingsSectionContent(settings, onSettingsChange)
    Row(Modifier.fillMaxWidth().padding(horizontal = PosSpace.lg)) {
        OutlinedTextField("%06X".format(settings.customerDisplayBackgroundColor), CustomerDisplayBackgroundColorChange(onSettingsChange, settings),
            Modifier.weight(1f), label = { Text("背景色 (十六进制)") }, singleLine = true)
        OutlinedTextField("%06X".format(settings.customerDisplayTextColor), CustomerDisplayTextColorChange(onSettingsChange, settings),
            Modifier.weight(1f).padding(start = PosSpace.sm), label = { Text("文字色 (十六进制)") }, singleLine = true)
    }
    SettingsSwitchItem("结账后清空客显", settings.customerDisplayClearOnFinish, CustomerDisplayClearOnFinishChange(onSettingsChange, settings))
}
