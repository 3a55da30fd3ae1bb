/*
 * Click handler that sends the letter V to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeyboardVKey(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress("V")
}
