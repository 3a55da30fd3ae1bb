/*
 * Click handler that sends the letter X to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeyboardXKey(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress("X")
}
