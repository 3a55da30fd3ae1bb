package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosSpace {
    /**
     * Steps rise by 4.dp each, except Xxxl, which jumps by 8.dp.
     */
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp
    val Xxxl = 32.dp
}
