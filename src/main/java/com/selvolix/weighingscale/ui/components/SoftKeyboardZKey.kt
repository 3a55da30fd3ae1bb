/*
 * Click handler that sends the letter Z to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeyboardZKey(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress("Z")
}
