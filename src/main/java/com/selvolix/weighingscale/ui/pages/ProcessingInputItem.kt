/*
 * Immutable input line of name, quantity and unit price; the defaults are empty and zero.
 */
package com.selvolix.weighingscale.ui.pages

data class ProcessingInputItem(
    val name: String = "",
    val quantity: Double = 0.0,
    val unitPrice: Double = 0.0
)
