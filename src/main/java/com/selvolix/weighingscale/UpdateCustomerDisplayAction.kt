package com.selvolix.weighingscale

import com.selvolix.weighingscale.ui.main.CustomerDisplayData

/**
 * Passes each CustomerDisplayData it receives straight to MainActivity.updateCustomerDisplay,
 * exposing that call as a function value.
 */
internal class UpdateCustomerDisplayAction(private val activity: MainActivity) : (CustomerDisplayData) -> Unit {
    override fun invoke(data: CustomerDisplayData) {
        activity.updateCustomerDisplay(data)
    }
}
