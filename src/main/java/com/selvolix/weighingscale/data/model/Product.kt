/*
 * Holds one product record and derives its selling state on demand. The computed properties read
 * the system clock each time they are evaluated, so current price, promotion, expiry and stock
 * flags can change between two reads of the same instance. The companion functions convert the
 * scale's kilogram reading into jin when a product is priced per jin. They also pick the display
 * unit, compute weighed subtotals, fill in the pinyin search key and strip specs from names.
 */
package com.selvolix.weighingscale.data.model

import com.selvolix.weighingscale.util.PinyinUtils
import java.util.Locale
import java.util.UUID

/**
 * 商品实体
 */
data class Product(
    val id: String = UUID.randomUUID().toString(),
    
    // 基本信息
    val barcode: String = "",
    val name: String = "",
    /** 名称拼音首字母缩写（如 "可口可乐" → "kkkl"），用于拼音首字母搜索 */
    val pinyinKey: String = "",
    val category: String = "",
    val categoryId: String = "",
    val subcategory: String = "",
    val brand: String = "",
    val supplier: String = "",
    val supplierCode: String = "",
    
    // 价格相关
    val price: Double = 0.0,  // 售价
    val cost: Double = 0.0,   // 成本价
    val suggestPrice: Double = 0.0,  // 建议售价
    val memberPrice: Double = 0.0,  // 会员价
    val vipPrice: Double = 0.0,  // VIP价
    val wholesalePrice: Double = 0.0,  // 批发价
    
    // 促销价格
    val promotionPrice: Double? = null,  // 促销价
    val promotionStartTime: Long? = null,  // 促销开始时间
    val promotionEndTime: Long? = null,  // 促销结束时间
    
    // 库存相关
    val stock: Int = 0,
    val safeStock: Int = 10,
    val minStock: Int = 0,
    val maxStock: Int = 1000,
    val stockUnit: String = "件",
    val reorderPoint: Int = 20,
    val reorderQuantity: Int = 100,
    
    // 保质期
    val hasExpiryDate: Boolean = false,
    val shelfLife: Int = 0,  // 保质期（天）
    val productionDate: Long? = null,
    val expiryDate: Long? = null,
    val earlyWarningDays: Int = 7,
    
    // 单位信息
    val unit: String = "件",
    val spec: String = "",
    val origin: String = "",
    val grade: String = "",
    
    // 标准重量
    val weight: Double = 0.0,
    val isWeighted: Boolean = false,
    val isStandard: Boolean = true,
    val weightUnit: String = "kg",
    
    // 图片和描述
    val imageUrl: String = "",
    val images: List<String> = emptyList(),  // 多图
    val description: String = "",
    
    // 标签
    val tags: List<String> = emptyList(),
    
    // 状态
    val status: ProductStatus = ProductStatus.ACTIVE,
    val isHot: Boolean = false,
    val isNew: Boolean = false,
    val isRecommend: Boolean = false,
    val pointReward: Int = 0,
    
    // 同步标记
    val pendingSync: Boolean = false,

    // 是否开启批次管理
    val batchEnabled: Boolean = false,
    
    // 批次列表
    val batches: List<ProductBatch> = emptyList(),
    
    // 所属门店
    val branchId: String = "",
    
    // 适用门店ID列表
    val branchIds: List<String> = emptyList(),
    
    // 时间戳
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    // When the product is priced per jin, the stored price is doubled, so 10 per 斤 gives 20 per
    // kg.
    fun pricePerKg(): Double = Companion.toPricePerKg(price, unit, weightUnit)

    // True only when the expiry falls within earlyWarningDays days of now, where 7 days is
    // 604,800,000 ms, and has not yet passed. An item that is already past expiry is reported by
    // isExpired instead.
    val isExpiringSoon: Boolean
        get() = hasExpiryDate && expiryDate != null && expiryDate <= System.currentTimeMillis() + earlyWarningDays * 86400 * 1000L && expiryDate > System.currentTimeMillis()

    val isExpired: Boolean
        get() = hasExpiryDate && expiryDate != null && expiryDate <= System.currentTimeMillis()

    // Either the explicit flag or a unit that isWeightUnit recognizes marks the product as sold by
    // weight.
    val isWeightedProduct: Boolean
        get() = isWeighted || Companion.isWeightUnit(unit)

    /** 当前售价（若正在促销期内，返回促销价；否则返回原价） */
    val currentPrice: Double
        get() {
            val now = System.currentTimeMillis()
            // All three promotion fields must be set, and both ends of the time range count as
            // inside it.
            return if (promotionPrice != null && promotionStartTime != null
                && promotionEndTime != null && now in promotionStartTime..promotionEndTime) {
                promotionPrice
            } else price
        }

    /** 当前时刻是否在促销期 */
    fun hasPromotion(): Boolean {
        // This repeats the test in currentPrice, so the two must change together.
        val now = System.currentTimeMillis()
        return promotionPrice != null && promotionStartTime != null
            && promotionEndTime != null && now in promotionStartTime..promotionEndTime
    }

    /** 促销剩余天数（不在促销期 → 0） */
    val promotionRemainingDays: Int
        get() {
            // The null check lets the compiler treat promotionEndTime as non-null below.
            if (!hasPromotion() || promotionEndTime == null) return 0
            val diffMs = promotionEndTime - System.currentTimeMillis()
            // Integer division rounds down, so 1.5 days left gives 1 and less than a day gives 0.
            return (diffMs / 86_400_000L).toInt().coerceAtLeast(0)
        }

    val profit: Double
        get() = price - cost

    // Margin is a percentage of the sale price, so price 10 and cost 7 give 30.0. A zero or
    // negative price returns 0.0 instead of dividing.
    val profitRate: Double
        get() = if (price > 0) (price - cost) / price * 100 else 0.0

    // Zero stock is not counted as low, so it never overlaps with isOutOfStock. Negative stock
    // counts as out of stock.
    val isLowStock: Boolean
        get() = stock in 1..safeStock

    val isOutOfStock: Boolean
        get() = stock <= 0

    companion object {
        /**
         * One kilogram equals two jin.
         */
        const val KG_TO_JIN_RATIO = 2.0
        const val WEIGHT_UNIT_KG = "kg"
        const val WEIGHT_UNIT_JIN = "jin"

        /**
         * Jin pricing is detected from unit "斤", unit "jin" in any case, or weightUnit "jin". When
         * both values are null the result is false.
         */
        fun isJinPriced(unit: String?, weightUnit: String? = null): Boolean {
            return unit?.trim() == "斤" ||
                unit?.trim()?.lowercase() == "jin" ||
                weightUnit?.trim()?.lowercase() == WEIGHT_UNIT_JIN
        }

        fun toPricePerKg(price: Double, unit: String?, weightUnit: String? = null): Double {
            return if (isJinPriced(unit, weightUnit)) price * KG_TO_JIN_RATIO else price
        }

        /**
         * The scale reports kilograms, so 0.75 kg shows as 1.5 斤 for jin-priced goods.
         */
        fun toDisplayWeight(scaleWeightKg: Double, unit: String?, weightUnit: String? = null): Double {
            return if (isJinPriced(unit, weightUnit)) scaleWeightKg * KG_TO_JIN_RATIO else scaleWeightKg
        }

        fun displayWeightUnit(unit: String?, weightUnit: String? = null): String {
            return if (isJinPriced(unit, weightUnit)) "斤" else "kg"
        }

        /**
         * For example, 0.75 kg at 10 per 斤 gives 0.75 × 20 = 15.0.
         */
        fun weightedSubtotal(scaleWeightKg: Double, price: Double, unit: String?, weightUnit: String? = null): Double {
            return scaleWeightKg * toPricePerKg(price, unit, weightUnit)
        }

        /** 根据商品的重量单位自动转换并格式化 */
        fun formatWeight(scaleWeightKg: Double, productWeightUnit: String): String = when (productWeightUnit.lowercase()) {
            // Only productWeightUnit "jin" in any case selects jin, so "斤" passed here falls to
            // the kg branch. String.format uses the default locale, which can change the decimal
            // separator.
            WEIGHT_UNIT_JIN -> String.format("%.3f斤", scaleWeightKg * KG_TO_JIN_RATIO)
            else -> String.format("%.3fkg", scaleWeightKg)
        }

        /** 根据商品的重量单位自动转换 kg → 显示单位 */
        fun convertWeight(scaleWeightKg: Double, productWeightUnit: String): Double = when (productWeightUnit.lowercase()) {
            // This applies the same "jin"-only test as formatWeight.
            WEIGHT_UNIT_JIN -> scaleWeightKg * KG_TO_JIN_RATIO
            else -> scaleWeightKg
        }

        /** 判断一个单位是否为重量计量单位 */
        fun isWeightUnit(unit: String?): Boolean {
            // Null input returns false. The match ignores case and surrounding spaces.
            val trimmed = unit?.trim()?.lowercase() ?: return false
            return trimmed.isNotBlank() && (
                trimmed == "kg" || trimmed == "g" || trimmed == "克" ||
                trimmed == "千克" || trimmed == "公斤" || trimmed == "斤" || trimmed == "kg/kg"
            )
        }

        fun withPinyin(product: Product): Product {
            // An existing key is kept, and a key is only generated when it is empty.
            return if (product.pinyinKey.isNotEmpty()) product
            else product.copy(pinyinKey = PinyinUtils.getPinyinInitials(product.name))
        }

        /** 显示名：去掉括号内容，并截掉名称中「数字规格」起的部分。
         *  「可口可乐 330ml」→「可口可乐」；「肥肠」→「肥肠」；「光明鲜牛奶250ml」→「光明鲜牛奶」。 */
        fun getDisplayName(name: String): String {
            if (name.isBlank()) return name
            // This removes non-nested parenthesised parts, whether the brackets are ASCII or
            // full-width.
            val clean = name.trim().replace(Regex("[（(][^（()）)]*[）)]"), "").trim()
            // 「数字+单位」规格
            val m = Regex(
                "\\d+(\\.\\d+)?\\s*(ml|ML|l|L|g|G|kg|KG|Kg|毫升|升|克|千克|公斤|斤|枚|粒|片|支|条|袋|瓶|罐|听|盒|包|箱|个|只|双|套|卷|米|码|寸)?"
            ).find(clean) ?: return clean
            // If the name starts with the number, the whole cleaned name is kept.
            if (m.range.first <= 0) return clean
            val qname = clean.substring(0, m.range.first)
                .trimEnd(' ', '-', '—', '·', '×', '*', 'x', 'X', '/', '|', '，', ',', '_', '.')
            // A prefix shorter than two characters is rejected, so "A4纸" stays "A4纸" rather than
            // becoming "A".
            return if (qname.length >= 2) qname else clean
        }
    }
}
