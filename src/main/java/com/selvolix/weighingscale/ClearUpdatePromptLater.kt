package com.selvolix.weighingscale

internal class ClearUpdatePromptLater(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.updatePromptState.value = null
        // The later action runs before both fields are cleared, so any action it assigns here is
        // wiped.
        activity.updatePromptLaterAction?.invoke()
        activity.updatePromptLaterAction = null
        activity.updatePromptAction = null
    }
}
