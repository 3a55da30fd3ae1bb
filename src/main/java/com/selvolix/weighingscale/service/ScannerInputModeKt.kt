/*
 * Produces a Modifier that reports each focus change of its element to ScannerInputMode under one
 * random key per call site, and releases that key when the composable leaves composition.
 */
@file:JvmName("ScannerInputModeKt")

package com.selvolix.weighingscale.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import java.util.UUID

/**
 * 创建页面级聚焦监听 Modifier
 * 每个调用的 composable 独立维护自己的 key，多个可输入控件同屏时互不干扰
 */
@Composable
fun scannerPauseModifier(): Modifier {
    // Remembered so focus reports and the final release share one key across recompositions.
    val key = remember { UUID.randomUUID().toString() }
    DisposableEffect(key) {
        onDispose {
            // Composable 销毁时释放该页面的 token，确保状态正确清理
            ScannerInputMode.release(key)
        }
    }
    return Modifier.onFocusChanged { focusState ->
        ScannerInputMode.onFocusChanged(key, focusState.isFocused)
    }
}
