/*
 * Wraps a password-check callback so the caller always receives a message to display: fixed text
 * on success, and a fallback when a failure message is blank.
 */
package com.selvolix.weighingscale.ui.main

internal class VerifyDrawerPasswordCallback(
    private val callback: (Boolean, String) -> Unit
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        val displayMessage = when {
            success -> "密码正确"
            message.isBlank() -> "服务端验证未通过"
            else -> message
        }
        callback(success, displayMessage)
    }
}
