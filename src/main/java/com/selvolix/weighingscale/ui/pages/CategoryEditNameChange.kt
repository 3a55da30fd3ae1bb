/*
 * Stores each new name text in the name state as it is, with no filtering.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class CategoryEditNameChange(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        name.value = it
    }
}
