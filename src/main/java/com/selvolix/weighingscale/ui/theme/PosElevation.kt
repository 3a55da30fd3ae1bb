/*
 * Fixed elevation steps in dp, rising from flat 0 to overlay 8.
 */
package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosElevation {
    val flat = 0.dp
    val card = 1.dp
    val raised = 3.dp
    val overlay = 8.dp
}
