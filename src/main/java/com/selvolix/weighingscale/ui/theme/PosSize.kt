package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosSize {
    val Touch = 56.dp
    /**
     * 48.dp is the Material minimum touch target; smaller controls are harder to tap.
     */
    val TouchMin = 48.dp
    val IconSm = 18.dp
    val IconMd = 22.dp
    val IconLg = 28.dp
    val IconXl = 36.dp
    val BarHeight = 56.dp
    val SideBarWidth = 76.dp
}
