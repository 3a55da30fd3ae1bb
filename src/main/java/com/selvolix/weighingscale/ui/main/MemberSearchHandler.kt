/*
 * Passes the search text unmodified to MainViewModel.searchMember on each call.
 */
package com.selvolix.weighingscale.ui.main

class MemberSearchHandler(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(it: String) { viewModel.searchMember(it) }
}
