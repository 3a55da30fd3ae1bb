/*
 * Forwards a member search query string unchanged to the view model's searchMember.
 */
package com.selvolix.weighingscale.ui.main

class SearchMemberHandler(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.searchMember(query)
    }
}
