/*
 * Shows the customer display settings as a titled card inside a lazy list item, leaving the
 * editing of fields to CashDisplaySettingsContent, then adds a fixed gap.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.data.model.CashierSettings

@Composable
internal fun LazyItemScope.CashDisplaySection(
    settings: CashierSettings,
    onSettingsChange: (CashierSettings) -> Unit,
) {
    SettingsSection("客显屏管理") {
        CashDisplaySettingsContent(settings, onSettingsChange)
    }
    // The 16 dp spacer sits outside the card, so it separates this card from the next list item.
    Spacer(Modifier.height(16.dp))
}
