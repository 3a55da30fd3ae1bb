package com.selvolix.weighingscale.data.model

import java.util.UUID

data class CartItem(
    val id: String = UUID.randomUUID().toString(),
    val product: Product,
    var quantity: Int = 1,
    var weight: Double = 0.0,
    var price: Double = 0.0,
    var discountRate: Double = 1.0,
    var discountAmount: Double = 0.0,
    var note: String = ""
) {
    init {
        // Fall back to the product's price when no explicit price was given
        if (price <= 0.0 && product.price > 0.0) {
            price = product.price
        }
    }

    private val pricePerKg: Double
        get() = Product.toPricePerKg(price, product.unit, product.weightUnit)

    /**
     * Weighted products charge by weight at the per-kg price, ignoring quantity. Other products
     * charge by quantity, ignoring weight.
     */
    val subtotal: Double
        get() = if (product.isWeightedProduct) pricePerKg * weight
                else price * quantity

    /**
     * The rate applies before the fixed amount is taken off, so 100 × 0.9 − 5 = 85.
     */
    val finalAmount: Double
        get() = subtotal * discountRate - discountAmount

    // Cost is stored per jin for jin-based products; one kilogram is two jin
    private val costPerKg: Double
        get() = if (product.unit == "斤" || product.weightUnit == "jin") product.cost * 2.0
                else product.cost

    /**
     * Uses the same split as subtotal: per-kg cost times weight, or unit cost times quantity.
     */
    val totalCost: Double
        get() = if (product.isWeightedProduct) {
            costPerKg * weight
        } else {
            product.cost * quantity
        }
}
