/*
 * Click handler that sends the letter B to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeyboardBKey(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress("B")
}
