/*
 * Requests focus for the exchange center each time its dialog flag turns true.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun MainScreenExchangeCenterFocusEffect(
    exchangeFocusRequester: FocusRequester,
    showExchangeDialog: State<Boolean>
) {
    // Keyed on the flag value, so the effect restarts on every change, and a change to false
    // requests nothing.
    LaunchedEffect(showExchangeDialog.value) {
        if (showExchangeDialog.value) {
            exchangeFocusRequester.requestFocus()
        }
    }
}
