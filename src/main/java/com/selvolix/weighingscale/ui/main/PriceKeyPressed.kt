package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class PriceKeyPressed(
    private val replaceNextState: MutableState<Boolean>,
    private val priceTextState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Key handling, including the replace flag, is left to appendPriceKey.
        appendPriceKey(replaceNextState, priceTextState, it)
    }
}
