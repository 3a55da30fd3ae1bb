/*
 * Renders one small status tag in the theme's success color; it takes no parameters, so its text,
 * 9 sp size and padding are fixed wherever it is placed.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

internal object ChainStatusLabel {
    @Composable
    operator fun invoke() {
        Text(
            "总店链接",
            color = PosColor.successDark,
            fontSize = 9.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        )
    }
}
