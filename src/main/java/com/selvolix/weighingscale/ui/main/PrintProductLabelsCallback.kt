/*
 * Reports a batch label print result by storing a success message, or a failure message with its
 * text, in UI state.
 */
package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.flow.update

class PrintProductLabelsCallback(private val model: MainViewModel) : (Boolean, String) -> Unit {
    override fun invoke(allSuccess: Boolean, msg: String) {
        model._uiState.update {
            it.copy(toastMessage = if (allSuccess) "批量打印价签成功" else "批量打印失败: $msg")
        }
    
}
}
