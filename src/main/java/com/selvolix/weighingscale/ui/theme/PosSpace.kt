/*
 * Spacing steps in dp rising by 4 from xs to xxl, then xxxl jumps to 32.
 */
package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    val xxxl = 32.dp
}
