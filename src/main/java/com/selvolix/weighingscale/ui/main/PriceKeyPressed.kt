/*
 * Keypad key handler that forwards each key to appendPriceKey along with the shared replace flag
 * and price text.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class PriceKeyPressed(
    private val replaceNextState: MutableState<Boolean>,
    private val priceTextState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        appendPriceKey(replaceNextState, priceTextState, it)
    }
}

/** 改价键盘输入一位：首按覆盖已有输入，之后追加。 */
internal fun appendPriceKey(replaceNext: MutableState<Boolean>, priceText: MutableState<String>, key: String) {
    // With text "20" and replaceNext true, key "5" gives "5"; pressing "0" next gives "50".
    priceText.value = if (replaceNext.value) key else priceText.value + key
    replaceNext.value = false
}
