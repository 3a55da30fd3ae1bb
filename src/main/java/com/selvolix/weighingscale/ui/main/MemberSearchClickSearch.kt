/*
 * Search-button click handler: calls markMemberSearchActivity with the shared states, then passes
 * the query to onSearch.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class MemberSearchClickSearch(
    private val onSearch: Function1<String, Unit>,
    private val lastActivityAtState: MutableState<Long>,
    private val autoCloseTickState: MutableState<Int>,
    private val queryState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        markMemberSearchActivity(lastActivityAtState, autoCloseTickState)
        // Unlike the register handler, the query is passed untrimmed.
        onSearch.invoke(queryState.value)
    }
}
