/*
 * Click handler that sends the letter M to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeyboardMKey(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress("M")
}
