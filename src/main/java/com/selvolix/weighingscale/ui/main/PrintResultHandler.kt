/*
 * Turns a test print result into a toast in the view model's UI state, adding the message only on
 * failure.
 */
package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.flow.update

internal class PrintResultHandler(private val viewModel: MainViewModel) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        viewModel._uiState.update { it.copy(toastMessage = if (success) "测试打印成功" else "测试打印失败: $msg") }
    }
}
