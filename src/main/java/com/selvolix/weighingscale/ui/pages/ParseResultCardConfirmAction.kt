/*
 * Confirm action for a parsed product card that reads the four edit states only when clicked and
 * hands name, price, unit and category to onConfirm in that order.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class ParseResultCardConfirmAction(
    private val parsed: com.selvolix.weighingscale.service.ParsedProduct,
    private val onConfirm: (name: String, price: Double, unit: String, category: String) -> Unit,
    private val editPriceDelegate: MutableState<String>,
    private val editNameDelegate: MutableState<String>,
    private val editUnitDelegate: MutableState<String>,
    private val editCategoryDelegate: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Falls back to the parsed price when the edited text is not a number
        val price = editPriceDelegate.value.toDoubleOrNull() ?: parsed.price
        onConfirm(
            editNameDelegate.value,
            price,
            editUnitDelegate.value,
            editCategoryDelegate.value,
        )
    }
}
