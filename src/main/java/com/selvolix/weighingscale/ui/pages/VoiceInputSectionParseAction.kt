/*
 * Passes the voiceText captured when this object is built to onParse.
 */
package com.selvolix.weighingscale.ui.pages

private class VoiceInputSectionParseAction(
    private val onParse: (String) -> Unit,
    private val voiceText: String,
) : Function0<Unit> {
    override fun invoke() {
        onParse(voiceText)
    }
}
