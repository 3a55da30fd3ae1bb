/*
 * When a member is selected, shows a short toast with a fixed label followed by the member's name
 * and changes no state.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast

import com.selvolix.weighingscale.data.model.Member

class MemberSelectedHandler(private val context: Context) : (Member) -> Unit {
    override fun invoke(member: Member) { Toast.makeText(context, "会员: ${member.name}", Toast.LENGTH_SHORT).show() }
}
