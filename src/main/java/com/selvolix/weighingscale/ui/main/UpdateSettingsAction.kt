/*
 * File-private callback that passes new cashier settings straight to the view model's
 * updateSettings call.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CashierSettings

private class UpdateSettingsAction(
    private val viewModel: MainViewModel
) : (com.selvolix.weighingscale.data.model.CashierSettings) -> Unit {
    override fun invoke(settings: CashierSettings) {
        viewModel.updateSettings(settings)
    }
}
