/*
 * Handles a Boolean switch: each toggle sends onSettingsChange a copy of the captured settings in
 * which only the clear-on-finish flag differs.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CashierSettings

internal class CustomerDisplayClearOnFinishChange(
    private val onSettingsChange: (CashierSettings) -> Unit,
    private val settings: CashierSettings,
) : (Boolean) -> Unit {
    override fun invoke(clearOnFinish: Boolean) {
        onSettingsChange(settings.copy(customerDisplayClearOnFinish = clearOnFinish))
    }
}
