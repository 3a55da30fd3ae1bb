/*
 * Wraps the view model into a callback that passes each text change to updateVoiceText.
 */
package com.selvolix.weighingscale.ui.pages

private fun voiceTextChangeHandler(viewModel: VoiceProductViewModel): (String) -> Unit = {
    viewModel.updateVoiceText(it)
}
