/*
 * Wraps content in a Material 3 light theme whose colour roles come from PosColor.
 */
package com.selvolix.weighingscale.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun SelvoLixTheme(content: @Composable () -> Unit) {
    // Roles not set here keep the lightColorScheme defaults. Components read these colours through
    // MaterialTheme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = PosColor.brand,
            onPrimary = PosColor.white,
            secondary = PosColor.accent,
            error = PosColor.danger,
            background = PosColor.bg50,
            surface = PosColor.white,
            onSurface = PosColor.ink900,
        ),
        content = content,
    )
}
