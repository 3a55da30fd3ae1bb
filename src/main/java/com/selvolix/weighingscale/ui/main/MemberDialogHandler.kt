/*
 * Sets the shared member-dialog visibility state to whatever flag the caller passes.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

class MemberDialogHandler(private val showMemberDialog: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { showMemberDialog.value = it }
}
