package com.selvolix.weighingscale

import com.selvolix.weighingscale.ui.main.showMemberDialog

/**
 * Calls the showMemberDialog extension, imported from ui.main, on MainActivity's view model when
 * invoked.
 */
internal class ShowMemberDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.showMemberDialog()
    }
}
