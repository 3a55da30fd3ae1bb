/*
 * Register-button click handler that calls markMemberSearchActivity with the shared states before
 * passing the query to onRegister.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class MemberSearchClickRegister(
    private val onRegister: Function1<String, Unit>,
    private val lastActivityAtState: MutableState<Long>,
    private val autoCloseTickState: MutableState<Int>,
    private val queryState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        markMemberSearchActivity(lastActivityAtState, autoCloseTickState)
        // The query is trimmed first, so " 138 " registers as "138".
        onRegister.invoke(queryState.value.trim().toString())
    }
}
