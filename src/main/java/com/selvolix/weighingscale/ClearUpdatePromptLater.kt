package com.selvolix.weighingscale

internal class ClearUpdatePromptLater(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.updatePromptState.value = null
        // Both fields are cleared before the later action runs, so any action it assigns here is
        // kept.
        val laterAction = activity.updatePromptLaterAction
        activity.updatePromptLaterAction = null
        activity.updatePromptAction = null
        laterAction?.invoke()
    }
}
