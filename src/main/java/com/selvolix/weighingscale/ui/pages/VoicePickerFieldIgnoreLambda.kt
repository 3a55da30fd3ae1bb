/*
 * Callback that accepts a string and does nothing with it.
 */
package com.selvolix.weighingscale.ui.pages

private object VoicePickerFieldIgnoreLambda : Function1<String, Unit> {
    override fun invoke(it: String) {}
}
