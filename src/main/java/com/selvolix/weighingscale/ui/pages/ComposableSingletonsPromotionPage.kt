/*
 * Holds a stored composable lambda that draws a small status label reading "本店已暂停" in the theme's
 * dark warning color.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

object ComposableSingletonsPromotionPage {
    /**
     * Padding of 6 by 2 dp and 11 sp medium-weight text keep the label chip-sized.
     */
    internal val `lambda-1`: @Composable () -> Unit = { Text(text = "本店已暂停", modifier = Modifier
                    .padding(horizontal = 6.dp, vertical = 2.dp), color = PosColor.warningDark, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
}
