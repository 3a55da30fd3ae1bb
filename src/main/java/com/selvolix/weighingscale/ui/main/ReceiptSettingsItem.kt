/*
 * Shows the cashier-settings block: four switches inside a titled section, each bound to one
 * Boolean field of CashierSettings, then a 16 dp gap. A toggle does not change settings in place.
 * It passes onSettingsChange a copy with only that field changed, so the caller must store it.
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
 * 收银设置板块
 */
@Composable
internal fun LazyItemScope.ReceiptSettingsItem(
    settings: CashierSettings,
    onSettingsChange: (CashierSettings) -> Unit
) {
    SettingsSection("收银设置") {
        // Example: with roundingEnabled = false, switching on sends settings.copy(roundingEnabled
        // = true), and the other three flags stay as they were.
        SettingsSwitchItem(
            title = "自动抹零",
            checked = settings.roundingEnabled,
            onCheckedChange = { onSettingsChange(settings.copy(roundingEnabled = it)) }
        )
        
        // 电子秤开关
        SettingsSwitchItem(
            title = "电子秤",
            checked = settings.scaleEnabled,
            onCheckedChange = { onSettingsChange(settings.copy(scaleEnabled = it)) }
        )
        
        // 自动锁屏开关
        SettingsSwitchItem(
            title = "自动锁屏",
            checked = settings.autoLockEnabled,
            onCheckedChange = { onSettingsChange(settings.copy(autoLockEnabled = it)) }
        )
        
        // 自动搜索会员开关
        SettingsSwitchItem(
            title = "自动搜索会员",
            checked = settings.autoMemberSearch,
            onCheckedChange = { onSettingsChange(settings.copy(autoMemberSearch = it)) }
        )
    }
    
    // This gives the same 16 dp trailing gap as the other settings blocks.
    Spacer(modifier = Modifier.height(16.dp))
}
