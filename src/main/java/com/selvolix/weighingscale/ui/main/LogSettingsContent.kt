/*
 * Adds a log management section to a settings lazy list. It holds two action rows, one to view the
 * runtime logs and one to upload device logs to the server. Each row passes its click straight to
 * the caller's callback, with no handling of its own, and 16 dp of spacing follows the section.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LogSettingsContent(
    onViewLogs: () -> Unit,
    onUploadLogs: () -> Unit
) {
    SettingsSection("日志管理") {
        SettingsActionItem(
            title = "查看运行日志",
            subtitle = "查看应用运行日志和错误信息",
            icon = Icons.Default.ListAlt,
            onClick = onViewLogs
        )
        
        SettingsActionItem(
            title = "上传日志到总部",
            subtitle = "将设备日志上传到后台服务器",
            icon = Icons.Default.CloudUpload,
            onClick = onUploadLogs
        )
    }
    
    Spacer(Modifier.height(16.dp))
}
