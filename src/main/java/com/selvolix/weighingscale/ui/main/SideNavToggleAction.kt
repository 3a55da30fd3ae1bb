/*
 * Flips the shared expanded flag, so each call opens a collapsed side nav or collapses it.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class SideNavToggleAction(
    private val isSideNavExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        isSideNavExpanded.value = isSideNavExpanded.value.not()
    }
}
