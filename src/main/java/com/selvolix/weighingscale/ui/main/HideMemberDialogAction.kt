/*
 * Hides the member dialog in two places: the local Compose flag and the view model's own state.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class HideMemberDialogAction(
    private val viewModel: MainViewModel,
    private val showMemberDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMemberDialog.value = false
        viewModel.hideMemberDialog()
    }
}
