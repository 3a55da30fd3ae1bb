package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.unit.dp

object PosElevation {
    /**
     * 0.dp casts no shadow; larger values draw progressively deeper shadows.
     */
    val Flat = 0.dp
    val Card = 1.dp
    val Raised = 3.dp
    val Overlay = 8.dp
}
