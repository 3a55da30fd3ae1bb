/*
 * Hides the category menu by setting the given showMenu state to false.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class CloseCategoryMenu(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
