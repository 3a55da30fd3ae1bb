/*
 * Turns a hex string typed by the user into a settings copy with a new background color and passes
 * that copy on.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CashierSettings

internal class CustomerDisplayBackgroundColorChange(
    private val onSettingsChange: (CashierSettings) -> Unit,
    private val settings: CashierSettings,
) : (String) -> Unit {
    /**
     * For example, " ff8800 " is trimmed and parsed to 16746496.
     */
    override fun invoke(v: String) {
        // Input is a hex color; anything unparsable becomes 0
        onSettingsChange(settings.copy(customerDisplayBackgroundColor = v.trim().toIntOrNull(16) ?: 0))
    }
}
