/*
 * Turns a test price label print result into a toast in the view model's UI state, appending the
 * failure message.
 */
package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.flow.update

internal class LabelPrinterResultHandler(private val viewModel: MainViewModel) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        viewModel._uiState.update { it.copy(toastMessage = if (success) "测试价签打印成功" else "测试价签打印失败: $msg") }
    }
}
