/*
 * Holds one product's sales totals as a hand-written value type that acts like a data class over
 * name, quantity, amount, cost and profit, with destructuring, copy, equality, hashing and text
 * output. profitRate is the one value derived from the private grossProfit, not from profit.
 */
package com.selvolix.weighingscale.ui.pages

// grossProfit is kept by copy() but takes no part in equality, hashing or toString.
class ProductSale(
    private val grossProfit: Double,
    val name: String,
    val quantity: Double,
    val amount: Double,
    val cost: Double,
    val profit: Double
) {
    /**
     * A percentage of amount: grossProfit 30 and amount 120 give 25.0. A zero or negative amount
     * returns 0.0, so there is no division by zero.
     */
    val profitRate: Double
        get() = if (amount > 0) (grossProfit / amount * 100) else 0.0

    operator fun component1(): String = name

    operator fun component2(): Double = quantity

    operator fun component3(): Double = amount

    operator fun component4(): Double = cost

    operator fun component5(): Double = profit

    fun copy(
        name: String = this.name,
        quantity: Double = this.quantity,
        amount: Double = this.amount,
        cost: Double = this.cost,
        profit: Double = this.profit
    ): ProductSale = ProductSale(grossProfit, name, quantity, amount, cost, profit)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductSale) return false
        if (name != other.name) return false
        // Double.compareTo treats NaN as equal to itself and keeps 0.0 apart from -0.0, which
        // matches how Double.hashCode behaves below.
        if (quantity.compareTo(other.quantity) != 0) return false
        if (amount.compareTo(other.amount) != 0) return false
        if (cost.compareTo(other.cost) != 0) return false
        return profit.compareTo(other.profit) == 0
    }

    /**
     * Folds the same five fields as equals with the multiplier 31, so equal objects always hash
     * the same.
     */
    override fun hashCode(): Int =
        (((name.hashCode() * 31 + quantity.hashCode()) * 31 + amount.hashCode()) * 31 +
            cost.hashCode()) * 31 + profit.hashCode()

    override fun toString(): String =
        "ProductSale(name=$name, quantity=$quantity, amount=$amount, cost=$cost, profit=$profit)"
}
