/*
 * Forwards an entered phone number unchanged to the view model to register a member.
 */
package com.selvolix.weighingscale.ui.main

class RegisterMemberByPhoneHandler(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.registerMemberByPhone(phone)
    }
}
