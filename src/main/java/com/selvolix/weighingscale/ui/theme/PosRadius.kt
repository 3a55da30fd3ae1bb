/*
 * Corner radius steps in dp; pill's 999.dp is far larger than xl 28.
 */
package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosRadius {
    val xs = 6.dp
    val sm = 10.dp
    val md = 14.dp
    val lg = 20.dp
    val xl = 28.dp
    val pill = 999.dp
}
