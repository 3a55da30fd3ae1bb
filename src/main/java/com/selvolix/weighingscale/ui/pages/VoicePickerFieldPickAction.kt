/*
 * Pick action that passes o to onPick and then sets the shared open state to false. If onPick
 * throws, the open state stays true.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class VoicePickerFieldPickAction(
    private val onPick: (String) -> Unit,
    private val o: String,
    private val openDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onPick(o)
        openDelegate.value = false
    }
}
