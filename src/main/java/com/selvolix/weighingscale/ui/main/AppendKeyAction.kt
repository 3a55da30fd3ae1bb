package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class AppendKeyAction(
    private val verifying: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val password: MutableState<String>
) : Function1<String, Unit> {
    /**
     * Forwards each typed key to appendKey together with the busy flags and the error state.
     */
    override fun invoke(it: String) {
        appendKey(verifying, opening, errorMsg, password, it)
    }
}
