package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.components.PosRowValue
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 只读信息行：左标签，右值 */
@Composable
fun SettingsInfoItem(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = PosSpace.lg, vertical = PosSpace.md)) {
        Text(label, fontSize = 15.sp, color = PosColor.ink600, modifier = Modifier.weight(1f))
        PosRowValue(value)
    }
}
