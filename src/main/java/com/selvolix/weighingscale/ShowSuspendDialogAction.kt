package com.selvolix.weighingscale

import com.selvolix.weighingscale.ui.main.showSuspendDialog

/**
 * Calls the showSuspendDialog extension, imported from ui.main, on MainActivity's view model when
 * invoked.
 */
internal class ShowSuspendDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.showSuspendDialog()
    }
}
