package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

/** 屏幕数字键盘的一个键。 */
@Composable
internal fun KeyButton(label: String, modifier: Modifier, color: Color, onClick: () -> Unit) {
    Button(
        onClick, modifier.fillMaxHeight().padding(2.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = if (color == PosColor.Ghost) PosColor.ink900 else PosColor.white),
    ) { Text(label, fontSize = 20.sp) }
}
