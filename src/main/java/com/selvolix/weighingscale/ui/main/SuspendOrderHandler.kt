/*
 * Passes a note to the view model's suspendOrder and leaves all dialog state untouched.
 */
package com.selvolix.weighingscale.ui.main

class SuspendOrderHandler(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(note: String) {
        viewModel.suspendOrder(note)
    }
}
