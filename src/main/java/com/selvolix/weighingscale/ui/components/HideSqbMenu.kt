/*
 * Works as a no-argument callback that hides the menu by setting the shared Boolean state to
 * false.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

internal class HideSqbMenu(
    private val showSqbMenu: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        showSqbMenu.value = false
    }
}
