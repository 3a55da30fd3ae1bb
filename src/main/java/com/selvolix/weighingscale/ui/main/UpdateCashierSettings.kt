/*
 * Callback that hands the cashier settings it receives, as received, to the view model's
 * updateSettings.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CashierSettings

internal class UpdateCashierSettings(
    val viewModel: MainViewModel
) : (CashierSettings) -> Unit {
    override fun invoke(it: CashierSettings) {
        viewModel.updateSettings(it)
    }
}
