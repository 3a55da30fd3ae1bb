/*
 * Click handler that sends a single space to the key callback.
 */
package com.selvolix.weighingscale.ui.components

internal class SoftKeySpace(private val onKeyPress: (String) -> Unit) : () -> Unit {
    override fun invoke() = onKeyPress(" ")
}
