/*
 * Shows the category menu by setting the given showMenu state to true.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class OpenCategoryMenu(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}
