package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.DisposableEffectResult
import com.selvolix.weighingscale.ui.main.MainViewModel

/** Turns scanner text input mode off when the page leaves composition. */
private class ScannerInputDisposer(private val viewModel: MainViewModel) :
    DisposableEffectResult {
    /**
     * Compose calls this when the effect's keys change as well as on leaving composition.
     */
    override fun dispose() = viewModel.setScannerTextInputMode(false)
}
