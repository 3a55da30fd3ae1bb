package com.selvolix.weighingscale.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// 工具栏图标
internal val BackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
}

/**
 * Kept as top-level lambda values, so every toolbar gets one shared instance rather than a new
 * lambda per call.
 */
internal val RefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "刷新")
}

/**
 * The content description is the label screen readers announce for this icon.
 */
internal val PrintIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Print, contentDescription = "打印")
}
