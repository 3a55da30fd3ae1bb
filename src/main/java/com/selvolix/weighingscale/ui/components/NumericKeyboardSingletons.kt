/*
 * Holds shared composable lambdas for the numeric keyboard. Two of them draw the same backspace
 * icon tinted PosColor.dangerDark, one at 20 dp and one at 22 dp high, and the third draws
 * nothing. Each access returns the same lambda instance.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.ui.theme.PosColor

internal object NumericKeyboardSingletons {
    val lambda2: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Backspace, "退格", Modifier.height(20.dp), tint = PosColor.dangerDark) }
    val lambda1: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Backspace, "退格", Modifier.height(22.dp), tint = PosColor.dangerDark) }
    /**
     * Draws nothing, so it can fill a composable slot that must not stay null.
     */
    val lambda3: @Composable () -> Unit = { }
}
