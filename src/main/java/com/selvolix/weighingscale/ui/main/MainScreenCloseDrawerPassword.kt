/*
 * Callable that closes the drawer password dialog by clearing the shared flag it was given.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class MainScreenCloseDrawerPassword(
    private val showDrawerPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDrawerPasswordDialog.value = false
    }
}
