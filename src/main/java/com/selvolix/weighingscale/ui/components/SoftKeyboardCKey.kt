/*
 * Click handler that sends the letter C to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeyboardCKey(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress("C")
}
