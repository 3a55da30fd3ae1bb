/*
 * Click handler that writes an info log entry tagged MainScreen, then raises the flag that shows
 * the drawer password dialog.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.service.AppLogCollector

private class OpenDrawerPassword(
    private val showDrawerPasswordDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        AppLogCollector.i(
            "MainScreen",
            "[开箱 v1.4.448] 开箱按钮点击 ⇒ 弹出密码验证",
        )
        showDrawerPasswordDialogState.value = true
    }
}
