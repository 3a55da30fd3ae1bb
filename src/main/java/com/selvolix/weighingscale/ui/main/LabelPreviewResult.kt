/*
 * Sets the UI status message to a print-success text, or a failure text containing msg.
 */
package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.flow.update

class LabelPreviewResult(private val viewModel: MainViewModel) {
    operator fun invoke(success: Boolean, msg: String) {
        viewModel._uiState.update { it.copy(statusMessage = if (success) "价签预览已打印" else "预览失败: $msg") }
    }
}
