/*
 * Binds the view model and branch id into a text callback that calls parseVoice.
 */
package com.selvolix.weighingscale.ui.pages

private fun voiceParseHandler(viewModel: VoiceProductViewModel, branchId: String): (String) -> Unit = {
    viewModel.parseVoice(it, branchId)
}
