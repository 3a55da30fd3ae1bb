package com.selvolix.weighingscale

internal class ClearUpdatePrompt(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.updatePromptState.value = null
        // Both pending actions are cleared before the chosen one runs.
        val action = activity.updatePromptAction
        activity.updatePromptAction = null
        activity.updatePromptLaterAction = null
        // The action runs after the fields are cleared, so it can register a new prompt without
        // that being erased.
        action?.invoke()
    }
}
