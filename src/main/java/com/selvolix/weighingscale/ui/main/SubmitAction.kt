package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class SubmitAction(
    private val tag: String,
    private val viewModel: MainViewModel,
    private val verifying: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val errorMsg: MutableState<String?>,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    /**
     * Hands every captured state and onDismiss to submit, so the dialog itself holds no submit
     * logic.
     */
    override fun invoke() {
        submit(tag, viewModel, verifying, opening, password, errorMsg, onDismiss)
    }
}
