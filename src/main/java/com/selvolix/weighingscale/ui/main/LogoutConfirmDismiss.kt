/*
 * Dismiss handler: clears the shared flag to hide the logout dialog and does not log out.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

internal class LogoutConfirmDismiss(
    private val showLogoutConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutConfirm.value = false
    }
}
