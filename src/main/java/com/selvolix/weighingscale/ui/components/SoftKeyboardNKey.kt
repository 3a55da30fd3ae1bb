/*
 * Click handler that sends the letter N to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeyboardNKey(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress("N")
}
