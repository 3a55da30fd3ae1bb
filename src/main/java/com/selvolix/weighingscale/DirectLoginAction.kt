package com.selvolix.weighingscale

/**
 * Adapts the view model's directLogin call into a no-argument function value.
 */
internal class DirectLoginAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.directLogin()
    }
}
