/*
 * Works out the discounts, gift lines and points multiplier for one checkout cart from a list of
 * promotions, as a pure calculation that touches no state outside its inputs. evaluate filters
 * promotions by scene and by isEffective, then sorts them by priority. A first pass uses matches
 * and meetsThreshold to give each cart line at most one discount-type rule. A second pass turns
 * each rule's claimed lines into per-line ItemPromotion amounts. Gift and points rules are handled
 * afterwards on their own, and all money goes through money so that each step rounds to cents.
 */
package com.selvolix.weighingscale.data.service

import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.PromotionStatus
import com.selvolix.weighingscale.data.model.PromotionType

/**
 * 营销引擎 V2（纯函数，容错默认）。
 *
 * - 仅适用 checkout（排除 scene=miniapp，小程序专属管理规则）。
 * - 时段 validFrom/validTo + daysOfWeek + startTime/endTime(HH:mm) 生效判定。
 * - matches = productIds ∪ categories（OR）；命中件按规则优先级降序、商品不叠加。
 * - 门槛（minAmount/minQuantity）在命中件循环内、按规则级判定：门槛按该规则命中件成分
 *   （金额=命中件原价之和、件数=非称重件之和）现算，不达不生效。
 * - 单规则按命中件金额比例均摊为 ItemPromotion；赠品(gift)/积分(points) 单独处理。
 * - 金额用分为单位舍入。
 */
object PromotionEngine {

    /**
     * ruleOf always returns one of these five strings, and evaluate branches on the same literal
     * values.
     */
    const val RULE_DISCOUNT = "discount"
    const val RULE_GIFT = "gift"
    const val RULE_POINTS = "points"
    const val RULE_REDUCE = "reduce"
    const val RULE_SECOND = "second"

    /** 金额按分四舍五入。 */
    fun money(v: Double): Double = Math.round(v * 100.0) / 100.0

    /** 规则时段是否生效（停用/过期/不在时段/不在星期 → 不参与）。 */
    fun isEffective(p: Promotion, ctx: PromotionContext): Boolean {
        if (p.status != PromotionStatus.ACTIVE) return false
        if (p.validFrom > 0 && ctx.now < p.validFrom) return false
        // A validTo of 0 or less means there is no end date; for example, with validTo=100 and
        // now=150 the rule has expired.
        if (p.validTo in 1 until ctx.now) return false
        // An empty daysOfWeek means the rule applies on every day of the week.
        if (p.daysOfWeek.isNotEmpty() && ctx.weekday !in p.daysOfWeek) return false

        // 当日时段：格式非法（-1）时不做限制
        if (p.startTime.isNotBlank()) {
            val s = toMinuteOfDay(p.startTime)
            // Both bounds are inclusive: with startTime 09:00 (540), minute 539 is rejected and
            // 540 passes; an endTime of 18:00 still accepts minute 1080.
            if (s >= 0 && ctx.minuteOfDay < s) return false
        }
        if (p.endTime.isNotBlank()) {
            val e = toMinuteOfDay(p.endTime)
            if (e >= 0 && ctx.minuteOfDay > e) return false
        }
        return true
    }

    /** 归一化营业时段 HH:mm 为当天分钟数；非法返回 -1（调用方跳过限制）。 */
    fun toMinuteOfDay(time: String): Int {
        val trimmed = time.trim()
        if (trimmed.isEmpty()) return -1
        // Only the first two parts are read, so "12:30:45" gives 750; "9:05" gives 545, while
        // "24:00" or "ab:10" give -1.
        val parts = trimmed.split(":")
        if (parts.size < 2) return -1
        val h = parts[0].trim().toIntOrNull() ?: return -1
        val m = parts[1].trim().toIntOrNull() ?: return -1
        if (h !in 0..23 || m !in 0..59) return -1
        return h * 60 + m
    }

    /**
     * 解析规则类型（ruleType 为空时按 type 推断，再规范化）：
     * second/second_half 半价；discount/full_discount 全单折；full_reduce/cash 满减；
     * gift 赠品；points 积分。未识别/空/未知一律容错为 discount。
     */
    fun ruleOf(p: Promotion): String {
        var t = p.ruleType
        // A non-blank ruleType always takes precedence over type, and only a blank one falls back
        // to it.
        if (t.isBlank()) {
            t = when (p.type) {
                PromotionType.SECOND_DISCOUNT -> "second"
                PromotionType.GIFT -> "gift"
                PromotionType.POINTS_MULTIPLE -> "points"
                else -> "discount"
            }
        }
        // The comparison ignores case and surrounding spaces, so " CASH " normalises to reduce and
        // any unrecognised text becomes discount.
        return when (t.trim().lowercase()) {
            "second", "second_half" -> "second"
            "discount", "full_discount" -> "discount"
            "full_reduce", "cash" -> "reduce"
            "gift" -> "gift"
            "points" -> "points"
            else -> "discount"
        }
    }

    /** 折扣比例（value≤1 视为比例，>1 视为折数/10），限定在 0..1；满减/赠品/积分不调本方法。 */
    fun discountRateOf(p: Promotion): Double {
        val v = p.value
        // A value of 8 becomes 0.8 and 0.85 stays 0.85; a value of 15 becomes 1.5 and is clamped
        // to 1.0, meaning no discount, while a negative value becomes 0.
        val d = if (v > 1.0) v / 10.0 else v
        return d.coerceIn(0.0, 1.0)
    }

    /**
     * 主入口：对购物车 + 已启用促销计算结果。
     * [productLookup] 给定商品ID返回 Product（取 cost 计赠品成本），找不到返 null。
     */
    fun evaluate(
        items: List<CartItem>,
        promotions: List<Promotion>,
        ctx: PromotionContext = PromotionContext.of(),
        productLookup: (String) -> Product? = { null },
    ): PromotionOutcome {
        if (items.isEmpty() || promotions.isEmpty()) return PromotionOutcome.EMPTY

        // sortedByDescending is stable, so rules with equal priority keep the order they had in
        // the input list.
        val active = promotions
            .filter { it.scene != "miniapp" }  // 小程序专属规则不参与收银
            .filter { isEffective(it, ctx) }   // 时段/启用 生效判定
            .sortedByDescending { it.priority }

        if (active.isEmpty()) return PromotionOutcome.EMPTY

        // 每件原小计
        val lineAmount = items.map { money(it.finalAmount) }
        val cartAmount = money(lineAmount.sum())
        // A cart whose rounded total is zero or negative gets no promotions at all.
        if (cartAmount <= 0.0) return PromotionOutcome.EMPTY

        val exec = arrayOfNulls<Promotion>(items.size)       // 商品不叠加：每件最多执行一条折扣规则

        // 先为每条折扣规则找“执行件集合”：门槛按执行件成分现算（达标才占商品），商品不叠加。
        // 赠品 / 积分单独处理（不占折扣槽、不参与商品不叠加）。
        for (p in active) {
            val t = ruleOf(p)
            if (t == "gift" || t == "points") continue
            // idx lists every matching line, including lines already claimed by a higher-priority
            // rule, so the threshold is measured over all of them even though the rule may end up
            // with fewer lines.
            val idx = items.indices.filter { i -> matches(p, items[i]) }
            if (idx.isEmpty()) continue
            val base = money(idx.sumOf { i -> lineAmount[i] }) // 门槛按【该规则命中件】成分，非购物车总额
            if (!meetsThreshold(p, items, idx, base)) continue
            // Rules are visited in descending priority, so the first qualifying rule keeps each
            // line and later rules cannot replace it.
            for (i in idx) if (exec[i] == null) exec[i] = p   // 不叠加
        }

        // 逐条规则分模式执行（门槛已按规则级判定，进来必满足）：
        //  second=第2件半价（买一送一）；reduce=满减按金额从件上扣（非按折）；discount=全单折；
        //  gift/points 单独处理，不占折扣槽。
        val itemPromos = mutableListOf<ItemPromotion>()
        val giftLines = mutableListOf<GiftLine>()

        for (p in active) {
            val t = ruleOf(p)
            if (t == "gift" || t == "points") continue
            // The comparison is by reference (===), so two promotions with equal contents still
            // count as separate rules.
            val idx = items.indices.filter { i -> exec[i] === p }
            if (idx.isEmpty()) continue
            // This base covers only the lines this rule actually won, so it can be smaller than
            // the base its threshold was checked against.
            val base = money(idx.sumOf { i -> lineAmount[i] })
            if (base <= 0.0) continue

            if (t == "second") {
                // 第 2 件起优惠：每满 2 件，第 2 件享“1 - 折率”折扣
                for (i in idx) {
                    val pr = items[i].product
                    if (pr.isWeightedProduct || items[i].quantity < 2) continue
                    // Only whole pairs count: a quantity of 5 gives 2 pairs; with value 0.5 and
                    // price 10 the rate is 0.5, so the discount is 10.00, and a value of 0 makes
                    // every second item free.
                    val pairs = items[i].quantity / 2
                    val rate = (1.0 - discountRateOf(p)).coerceIn(0.0, 1.0)
                    val disc = money(items[i].price * pairs * rate)
                    if (disc > 0.0001) {
                        itemPromos += ItemPromotion(items[i].id, p.id, p.name, p.type, disc)
                    }
                }
            } else {
                // 折扣额：reduce=满减按金额，否则 base*(1-rate)
                val discountAmount = if (t == "reduce") {
                    // The fixed amount is capped at the claimed lines' total: a value of 30
                    // against a base of 20 gives 20.
                    money(p.value.coerceAtLeast(0.0).coerceAtMost(base)) // 满减不超过命中件成分
                } else {
                    // A value of 8 on a base of 50 gives 50×(1−0.8)=10.00.
                    money(base * (1.0 - discountRateOf(p)))
                }
                if (discountAmount <= 0.0001) continue
                // 比例分摊：先四舍五入，末件吃差
                var distributed = 0.0
                // Every line except the last gets a share in proportion to its amount, and the
                // last takes whatever remains so the shares add up exactly. For lines of 30 and 20
                // with a discount of 10, the first gets 6.00 and the last gets 10−6=4.00.
                idx.forEachIndexed { k, i ->
                    val share = if (k == idx.lastIndex) money(discountAmount - distributed)
                                else money(lineAmount[i] * discountAmount / base)
                    val s = share.coerceAtLeast(0.0)
                    if (s > 0.0001) {
                        itemPromos += ItemPromotion(
                            items[i].id, p.id, p.name, p.type, s
                        )
                    }
                    distributed = money(distributed + s)
                }
            }
        }

        // 赠品：每买 minQuantity 件送 1（指定赠品 productIds），单独计算不占折扣槽
        for (p in active) {
            if (ruleOf(p) != "gift") continue
            // minAmount 按整单金额判定
            if (p.minAmount > 0.0 && cartAmount < p.minAmount - 1e-9) continue
            // For a gift rule, productIds names the products to give away and is not used to match
            // cart lines.
            if (p.productIds.isEmpty()) continue // 赠品必须指定赠品品
            var qty = 0
            // Quantities from every non-weighted line in the cart are counted, whether or not the
            // line matches the rule.
            items.forEachIndexed { _, it -> if (!it.product.isWeightedProduct) qty += it.quantity }
            // minQuantity ≤ 0 时不按件数计算，固定送 1
            val n = if (p.minQuantity > 0) qty / p.minQuantity else 1
            if (n <= 0) continue
            for (pid in p.productIds) {
                // The default lookup returns null, so no gift lines are produced unless the caller
                // supplies a lookup.
                val g = productLookup(pid) ?: continue
                giftLines += GiftLine(
                    promotionId = p.id, promotionName = p.name,
                    productId = pid, productName = g.name,
                    quantity = n, unitCost = g.cost
                )
            }
        }

        // 积分：取最高倍率（多条积分规则只取最高），倍率至少为 1
        val pointsRate = active
            .filter { ruleOf(it) == "points" }
            .map { if (it.value >= 1.0) it.value else 1.0 }
            .maxOrNull() ?: 1.0

        // The total discount is capped at the cart amount, so the outcome never reports more
        // discount than the cart is worth.
        val dTotal = money(itemPromos.sumOf { it.discount }).coerceAtMost(cartAmount)

        // 命中促销名集合：本次真正产生作用的促销名并集
        //   折扣规则（含半价/满减）/ 赠品行 / 积分（rate>1 才算"本次真正生效"）
        val nameSet = LinkedHashSet<String>()
        // LinkedHashSet keeps names in first-seen order and records a name shared by several lines
        // only once.
        itemPromos.forEach { if (it.promotionName.isNotBlank()) nameSet.add(it.promotionName) }
        giftLines.forEach { if (it.promotionName.isNotBlank()) nameSet.add(it.promotionName) }
        // Once the best rate is above 1, the name of every active points rule is added, including
        // rules with a lower rate.
        active.filter { ruleOf(it) == "points" && pointsRate > 1.0 }
            .forEach { if (it.name.isNotBlank()) nameSet.add(it.name) }

        return PromotionOutcome(
            itemPromotions = itemPromos,
            totalDiscount = dTotal,
            gifts = giftLines,
            giftCost = money(giftLines.sumOf { it.totalCost }),
            pointsMultiplier = pointsRate,
            appliedNames = nameSet.toList(),
        )
    }

    /**
     * 商品是否命中该促销：productIds / categories 任一命中即生效（OR）。
     *   - productIds = 指定商品，按商品 id 或条码匹配；
     *   - categories = 指定分类，按分类名或分类 id 匹配。两者可同时设，任一命中即生效。
     *   - 空 productIds + 空 categories = 全店适用。
     */
    private fun matches(p: Promotion, item: CartItem): Boolean {
        // A rule with no product and no category restriction matches every line, whether weighted
        // or not.
        if (p.productIds.isEmpty() && p.categories.isEmpty()) return true
        val pid = item.product.id
        // Each entry in productIds can match either the product id or its barcode.
        if (p.productIds.isNotEmpty() &&
            (p.productIds.contains(pid) || p.productIds.contains(item.product.barcode))
        ) return true
        if (p.categories.isNotEmpty() &&
            (p.categories.contains(item.product.category) ||
                (item.product.categoryId.isNotEmpty() && p.categories.contains(item.product.categoryId)))
        ) return true
        return false
    }

    /**
     * 门槛判定（规则级）：门槛按【执行该规则的命中件】成分现算，非购物车总额。
     *   minAmount = 命中件原价总额 ≥ 门槛 ；minQuantity = 命中件总件数 ≥ 门槛（非称重件计数）。
     * 不达门槛的规则不生效（也不占执行槽），不一律作废整张单。
     */
    private fun meetsThreshold(p: Promotion, items: List<CartItem>, idx: List<Int>, scopeBase: Double): Boolean {
        // 1e-9 容差吸收浮点误差
        if (p.minAmount > 0.0 && scopeBase < p.minAmount - 1e-9) return false
        if (p.minQuantity > 0) {
            var qty = 0
            for (i in idx) {
                // Weighted lines add nothing to the count: 3 packs plus 2 kg of a weighed product
                // count as 3.
                if (items[i].product.isWeightedProduct) continue
                qty += items[i].quantity
            }
            if (qty < p.minQuantity) return false
        }
        return true
    }

}
