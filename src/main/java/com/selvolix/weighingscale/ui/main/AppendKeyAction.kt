/*
 * Adapts the keypad's per-key callback to a class that forwards each key string, with the shared
 * dialog states, to appendKey, which appends it only while no verification or drawer opening is
 * running.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class AppendKeyAction(
    private val verifying: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val password: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        appendKey(verifying, opening, errorMsg, password, it)
    }
}

/** 密码键盘输入一位：校验或开箱进行中不接收；输入即清掉上次的错误提示。 */
internal fun appendKey(verifying: MutableState<Boolean>, opening: MutableState<Boolean>, errorMsg: MutableState<String?>, password: MutableState<String>, key: String) {
    if (verifying.value || opening.value) return
    errorMsg.value = null
    // No length limit is applied here: "12" plus key "3" gives "123".
    password.value += key
}
