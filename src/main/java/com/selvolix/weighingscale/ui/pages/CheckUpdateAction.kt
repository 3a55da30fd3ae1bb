/*
 * Callback that always asks the view model to check "visual_recognition" for updates.
 */
package com.selvolix.weighingscale.ui.pages

internal class CheckUpdateAction(
    private val viewModel: AiModelViewModel
) : () -> Unit {
    override fun invoke() {
        this.viewModel.checkUpdate("visual_recognition")
    }
}
