/*
 * Renders the data-management block of the settings list. It shows a titled section with two
 * action rows, one that calls onRefreshProducts and one that calls onClearCache, followed by a 16
 * dp gap.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 数据管理板块
 */
@Composable
internal fun LazyItemScope.DataManagementItem(
    onRefreshProducts: (() -> Unit)?,
    onClearCache: () -> Unit
) {
    SettingsSection("数据管理") {
        // onRefreshProducts is nullable. When it is null, the row still shows and takes taps, but
        // the click does nothing.
        SettingsActionItem(
            title = "刷新商品",
            subtitle = "从云端下载最新商品列表",
            icon = Icons.Default.Refresh,
            onClick = { onRefreshProducts?.invoke() }
        )
        
        SettingsActionItem(
            title = "清除缓存",
            subtitle = "清除本地缓存数据，释放存储空间",
            icon = Icons.Default.DeleteSweep,
            onClick = onClearCache
        )
    }
    
    // This adds 16 dp below the section, inside the same lazy item.
    Spacer(modifier = Modifier.height(16.dp))
}
