/*
 * Text-change handler for the member-search field: stores the new query, then calls
 * markMemberSearchActivity.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class MemberSearchQueryChanged(
    private val queryState: MutableState<String>,
    private val lastActivityAtState: MutableState<Long>,
    private val autoCloseTickState: MutableState<Int>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        queryState.value = it
        // Runs after the store, so the new text is already in queryState.
        markMemberSearchActivity(lastActivityAtState, autoCloseTickState)
    }
}
