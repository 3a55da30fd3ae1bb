/*
 * Works like the background color handler, but sets the text color of the customer display from
 * hex input.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CashierSettings

internal class CustomerDisplayTextColorChange(
    private val onSettingsChange: (CashierSettings) -> Unit,
    private val settings: CashierSettings,
) : (String) -> Unit {
    /**
     * Eight-digit values such as "ffffffff" are larger than the Int range, so toIntOrNull returns
     * null and the color becomes 0.
     */
    override fun invoke(v: String) {
        // Input is a hex color; anything unparsable becomes 0
        onSettingsChange(settings.copy(customerDisplayTextColor = v.trim().toIntOrNull(16) ?: 0))
    }
}
