/*
 * Runs PromotionEngine.evaluate on a fixed cart of 3 apples at 10.0 and 2 colas at 5.0. It checks
 * a category discount, an unmet threshold and an expired rule, and a gift promotion. The engine
 * returns a PromotionOutcome holding per-item discounts, gifts and a summary.
 */
package com.selvolix.weighingscale.data.service

import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.PromotionType
import org.junit.Assert.assertEquals
import org.junit.Test

class PromotionEngineTest {

    private val apple = Product(id = "a", name = "苹果", price = 10.0, unit = "个", category = "水果")
    private val cola = Product(id = "c", name = "可乐", price = 5.0, unit = "瓶", category = "饮料")
    private val cart = listOf(CartItem(product = apple, quantity = 3), CartItem(product = cola, quantity = 2))

    @Test
    fun categoryDiscountAppliesToMatchingItemsOnly() {
        val promo = Promotion(id = "p", name = "水果八折", type = PromotionType.DISCOUNT, value = 8.0, categories = listOf("水果"))
        val out = PromotionEngine.evaluate(cart, listOf(promo))
        // Value 8.0 keeps 80% of the price: apples total 30.0, so the discount is 6.0; cola is
        // outside the category.
        assertEquals(6.0, out.totalDiscount, 0.001)
        assertEquals(6.0, out.discountOf(cart[0].id), 0.001)
        assertEquals(0.0, out.discountOf(cart[1].id), 0.001)
        assertEquals("水果八折", out.summaryText())
    }

    @Test
    fun thresholdNotReachedAndExpiredRulesDoNothing() {
        // Cart total is 30 + 10 = 40, under the 50 threshold.
        val reduce = Promotion(id = "r", name = "满50减10", ruleType = "full_reduce", value = 10.0, minAmount = 50.0)
        // validTo 1L lies far in the past, so the rule has expired.
        val expired = Promotion(id = "e", name = "过期", value = 5.0, validTo = 1L)
        // Neither rule applies, so the outcome equals EMPTY.
        assertEquals(PromotionOutcome.EMPTY, PromotionEngine.evaluate(cart, listOf(reduce, expired)))
    }

    @Test
    fun giftNeedsProductLookupForEachMinQuantity() {
        val gift = Promotion(id = "g", name = "买2送1", type = PromotionType.GIFT, minQuantity = 2, productIds = listOf("c"))
        // The lookup turns product ids into products for the gift; it returns cola only for its
        // own id.
        val out = PromotionEngine.evaluate(cart, listOf(gift)) { id -> cola.takeIf { it.id == id } }
        assertEquals(2, out.gifts.single().quantity)
        // A gift adds no money discount.
        assertEquals(0.0, out.totalDiscount, 0.001)
    }
}
