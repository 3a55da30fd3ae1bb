package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.CashierSettings

/**
 * Emits a new copy instead of mutating, so the caller must store it.
 */
@Composable
internal fun LazyItemScope.CashDrawerSettingsContent(
    settings: CashierSettings,
    onSettingsChange: (CashierSettings) -> Unit
) {
    SettingsSection("钱箱设置") {
        // The switch shows only cashDrawerEnabled, so any differing autoOpenDrawer value is
        // overwritten on the next toggle.
        SettingsSwitchItem(
            title = "启用钱箱",
            checked = settings.cashDrawerEnabled,
            // The switch drives both cash drawer flags together
            onCheckedChange = {
                onSettingsChange(settings.copy(autoOpenDrawer = it, cashDrawerEnabled = it))
            }
        )
    }
    
    Spacer(Modifier.height(16.dp))
}
