/*
 * No-arg callback that dismisses the view model's AI recognize dialog and then selects the AI
 * recognize page in the side navigation.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.ui.components.SideNavItem

private class SelectAiRecognize(
    private val viewModel: MainViewModel,
    private val selectedNavItemState: MutableState<SideNavItem>,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissAiRecognizeDialog()
        selectedNavItemState.value = SideNavItem.AI_RECOGNIZE
    }
}
