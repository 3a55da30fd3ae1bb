/*
 * Forwards a recharge amount for the given member to MainViewModel.rechargeMemberBalance, keyed by
 * the member's id.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Member

class RechargeMemberHandler(private val viewModel: MainViewModel) : (Member, Double) -> Unit {
    override fun invoke(member: Member, amount: Double) { viewModel.rechargeMemberBalance(member.id, amount) }
}
