package com.selvolix.weighingscale

/**
 * Forwards a no-argument invocation to the view model's switchAccount method.
 */
internal class SwitchAccountAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.switchAccount()
    }
}
