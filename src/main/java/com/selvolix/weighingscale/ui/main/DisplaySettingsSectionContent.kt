/*
 * Shows two switches bound to `CashierSettings` flags. Each toggle copies the settings with one
 * field changed and passes the copy to `onSettingsChange`. A switch only shows the new value once
 * the caller stores that copy and recomposes.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.data.model.CashierSettings

@Composable
internal fun ColumnScope.DisplaySettingsSectionContent(
    settings: CashierSettings,
    onSettingsChange: (CashierSettings) -> Unit,
) {
        SettingsSwitchItem(
            title = "启用客显屏",
            checked = settings.customerDisplayEnabled,
            onCheckedChange = {
                onSettingsChange(settings.copy(customerDisplayEnabled = it))
            },
        )
        // This flag is copied on its own. Turning on split-screen display does not turn on
        // `customerDisplayEnabled`.
        SettingsSwitchItem(
            title = "客显屏分屏显示",
            checked = settings.dualScreenEnabled,
            onCheckedChange = {
                onSettingsChange(settings.copy(dualScreenEnabled = it))
            },
        )
    }
