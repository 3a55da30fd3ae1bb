/*
 * A function object that forwards a member and a point count to MainViewModel.addMemberPoints,
 * keyed by member id.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Member

class AddMemberPointsHandler(private val viewModel: MainViewModel) : (Member, Int) -> Unit {
    override fun invoke(member: Member, points: Int) { viewModel.addMemberPoints(member.id, points) }
}
