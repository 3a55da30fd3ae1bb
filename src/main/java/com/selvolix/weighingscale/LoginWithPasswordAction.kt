package com.selvolix.weighingscale

/**
 * Forwards the code, password and Boolean/String result callback unchanged to the view model's
 * loginWithPassword.
 */
internal class LoginWithPasswordAction(private val activity: MainActivity) : (String, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(code: String, pwd: String, cb: (Boolean, String) -> Unit) {
        activity.viewModel.loginWithPassword(code, pwd, cb)
    }
}
