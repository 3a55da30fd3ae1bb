/*
 * Runs the drawer-opening flow: the password is checked through the view model first, and only on
 * success is the cash drawer opened, with its outcome passed to SubmitResultHandler. The verifying
 * and opening flags act as a lock shared with the keypad actions, so typing and repeat submits are
 * ignored until the flow settles.
 */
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
    override fun invoke() {
        submit(tag, viewModel, verifying, opening, password, errorMsg, onDismiss)
    }
}

/** 先经服务端校验开箱密码，通过后开钱箱（结果由 SubmitResultHandler 处理）；未通过则清空密码并提示。 */
internal fun submit(
    tag: String, viewModel: MainViewModel, verifying: MutableState<Boolean>, opening: MutableState<Boolean>,
    password: MutableState<String>, errorMsg: MutableState<String?>, onDismiss: () -> Unit,
) {
    if (verifying.value || opening.value) return
    // Set before the call so a second tap during verification returns early.
    verifying.value = true
    viewModel.verifyDrawerPassword(password.value, VerifyDrawerPasswordCallback { ok, msg ->
        verifying.value = false
        if (ok) {
            opening.value = true
            viewModel.deviceManager.openCashDrawer(SubmitResultHandler(tag, onDismiss, opening, errorMsg))
        } else {
            password.value = ""
            errorMsg.value = msg
        }
    })
}
