/*
 * Confirm handler for the logout dialog: it hides the dialog first, then runs the logout callback.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class LogoutConfirmAction(
    private val onLogout: (() -> Unit)?,
    private val showLogoutConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutConfirm.value = false
        // With a null callback, confirming only closes the dialog.
        onLogout?.invoke()
    }
}
