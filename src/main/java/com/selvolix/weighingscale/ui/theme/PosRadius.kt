package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosRadius {
    val Xs = 6.dp
    val Sm = 10.dp
    val Md = 14.dp
    val Lg = 20.dp
    val Xl = 28.dp
    /**
     * 999.dp exceeds half the height of most components, so corners render fully rounded.
     */
    val Pill = 999.dp
}
