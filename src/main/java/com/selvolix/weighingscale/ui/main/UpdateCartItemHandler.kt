/*
 * Builds a cart-item update from the edit dialog's values: a base total, an optional discount
 * amount, then the view model update and dialog close.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CartItem

class UpdateCartItemHandler(
    private val editingItem: CartItem,
    private val viewModel: MainViewModel
) : (Int, Double, Double, Double, Double?) -> Unit {
    override fun invoke(quantity: Int, weight: Double, price: Double, discountRate: Double, customTotal: Double?) {
        // Weighted items priced per jin use twice the unit price per weight unit; others are quantity × price
        val baseTotal = if (editingItem.product.isWeightedProduct) {
            // Either unit marker triggers doubling; for example, price 10 at weight 1.5 gives 30,
            // and without a marker it gives 15.
            val unitPrice = if (editingItem.product.unit != "斤" && editingItem.product.weightUnit != "jin") {
                price
            } else {
                2.0 * price
            }
            unitPrice * weight
        } else {
            quantity * price
        }
        // Example: base 30, rate 0.9 and custom total 25 give 2; a custom total above 27 gives 0;
        // a null custom total stays null.
        val discountAmount = if (customTotal != null) {
            (baseTotal * discountRate - customTotal).coerceAtLeast(0.0)
        } else {
            null
        }
        viewModel.updateCartItem(editingItem.id, quantity, price, discountRate, discountAmount, weight)
        viewModel.hideEditCartItemDialog()
    }
}
