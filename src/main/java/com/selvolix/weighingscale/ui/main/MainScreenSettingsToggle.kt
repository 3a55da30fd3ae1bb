/*
 * Copies the current settings with both label flags set to the same value and sends the copy to
 * the view model.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.State
import com.selvolix.weighingscale.data.model.CashierSettings

// Switches two related settings flags together.
internal class MainScreenSettingsToggle(
    private val viewModel: MainViewModel,
    private val uiState: State<MainUiState>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Reads the state when called, so every other setting keeps its current value.
        val settings: CashierSettings = uiState.value.settings
        viewModel.updateSettings(settings.copy(labelPrinterEnabled = enabled, autoPrintLabel = enabled))
    }
}
