/*
 * Renders one small status tag in the theme's warning color, with the same 9 sp size and padding
 * as ChainStatusLabel; it takes no parameters.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

internal object UnsyncedHeadquartersLabel {
    @Composable
    operator fun invoke() {
        Text(
            "临时·未同步总部",
            color = PosColor.warningDark,
            fontSize = 9.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        )
    }
}
