/*
 * Fixed dp sizes for touch targets, icons and bars; touchMin 48 sits below touch 56.
 */
package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosSize {
    val touch = 56.dp
    val touchMin = 48.dp
    val iconSm = 18.dp
    val iconMd = 22.dp
    val iconLg = 28.dp
    val iconXl = 36.dp
    val barHeight = 56.dp
    val sideBarWidth = 76.dp
}
