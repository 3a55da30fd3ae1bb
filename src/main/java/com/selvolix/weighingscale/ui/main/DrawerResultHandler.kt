/*
 * Turns a cash drawer open result into a toast message in the view model's UI state, naming the
 * method used.
 */
package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.flow.update

internal class DrawerResultHandler(private val viewModel: MainViewModel) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, method: String) {
        viewModel._uiState.update {
            it.copy(toastMessage = if (success) "钱箱已打开 [$method]" else "钱箱打开失败 [$method]")
        }
    }
}
