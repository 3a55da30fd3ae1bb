/*
 * Puts the shared SettingsSectionContent inside a titled print-settings section and adds a 16 dp
 * spacer after it. It only passes on the settings value and the four callbacks, so every row and
 * edit comes from SettingsSectionContent.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.CashierSettings

/**
 * 打印设置板块
 */
@Composable
internal fun LazyItemScope.PrintSettingsItem(
    settings: CashierSettings,
    onSettingsChange: (CashierSettings) -> Unit,
    onTemplateManagementClick: () -> Unit,
    onStoreCodeClick: () -> Unit,
    onDeviceInfoClick: () -> Unit
) {
    SettingsSection("打印设置") {
        // This composable holds no state of its own. Edits come back only through
        // onSettingsChange, so the caller must pass in the updated settings for them to show.
        SettingsSectionContent(
            settings = settings,
            onSettingsChange = onSettingsChange,
            onTemplateManagementClick = onTemplateManagementClick,
            onStoreCodeClick = onStoreCodeClick,
            onDeviceInfoClick = onDeviceInfoClick
        )
    }
    
    Spacer(modifier = Modifier.height(16.dp))
}
