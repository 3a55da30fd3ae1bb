/*
 * Callback that passes code, password and result callback straight to loginWithPassword, so the
 * outcome reaches the caller through cb.
 */
package com.selvolix.weighingscale.ui.main

private class LoginWithPassword(
    val viewModel: MainViewModel
) : (String, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(
        code: String,
        password: String,
        cb: (
            Boolean,
            String
        ) -> Unit
    ) {
        viewModel.loginWithPassword(code, password, cb)
    }
}
