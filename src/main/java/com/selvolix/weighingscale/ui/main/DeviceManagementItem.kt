/*
 * Builds one lazy-list item: a settings section titled "设备管理" with two tappable rows, then a 16 dp
 * gap. The rows open device management and server settings. Each row hands its click straight to
 * the caller's callback, and the composable holds no state of its own.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Devices
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DeviceManagementItem(
    onDeviceManagementClick: () -> Unit,
    onServerSettingsClick: () -> Unit,
) {
        SettingsSection(title = "设备管理") {
            SettingsActionItem(
                title = "设备管理",
                description = "查看所有USB设备、设置打印机类型",
                icon = Icons.Default.Devices,
                onClick = onDeviceManagementClick,
            )
            SettingsActionItem(
                title = "服务器设置",
                description = "配置服务器地址 · 手动同步数据（含同步状态）",
                icon = Icons.Default.Cloud,
                onClick = onServerSettingsClick,
            )
        }
        // Keeps the next list item from touching this section.
        Spacer(modifier = Modifier.height(16.dp))
    }
