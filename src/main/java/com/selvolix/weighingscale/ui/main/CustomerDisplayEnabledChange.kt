/*
 * Handles the enable switch for the customer display by sending a settings copy in which only the
 * enabled flag is changed.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CashierSettings

internal class CustomerDisplayEnabledChange(
    private val onSettingsChange: (CashierSettings) -> Unit,
    private val settings: CashierSettings,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onSettingsChange(settings.copy(customerDisplayEnabled = enabled))
    }
}
