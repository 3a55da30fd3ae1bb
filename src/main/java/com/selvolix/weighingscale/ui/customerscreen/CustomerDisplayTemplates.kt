/*
 * Holds the fixed text, product tag labels, rotating ad lines, festival ad sets, per-mode content
 * maps, and style and color constants for the customer-facing secondary display. The nested
 * ModeTemplates object turns a mode's live values into a string map keyed by title, subtitle and
 * mainText, plus mode-specific keys such as priceText, hint, changeText or pointsText. Money and
 * weights are formatted to two decimals with String.format in the default locale, so 3.456 becomes
 * "3.46". The completion map sets changeText and pointsText to empty strings when the amount is
 * zero or negative. The maps reuse the top-level constants, so editing a constant changes every
 * mode that embeds it.
 */
package com.selvolix.weighingscale.ui.customerscreen

/**
 * 副屏默认内容模板配置
 * 集中管理所有默认文案、样式、节日主题等
 */
object CustomerDisplayTemplates {
    
    // ==================== 基础默认文案 ====================
    
    /** 默认欢迎语 */
    const val DEFAULT_WELCOME = "欢迎光临星河便利店"
    
    /** 默认欢迎语（会员） */
    const val MEMBER_WELCOME = "尊敬的会员"
    
    /** 门店名称 */
    const val STORE_NAME = "星河便利店"
    
    /** 门店 Logo/Emoji */
    const val STORE_LOGO = "🏪"
    
    /** 客服联系方式 */
    const val HOTLINE = "客服邮箱：service@mail.example"
    
    /** 营业时间信息 */
    const val BUSINESS_HOURS = "营业时间：08:00-22:00"
    
    /** 默认感谢语 */
    const val THANK_YOU_TEXT = "感谢惠顾"

    /**
     * Returns the DEFAULT_AD_LIST instance itself, not a copy. The list is declared further down,
     * but as an object property it is initialized before any call can reach this function. It
     * holds 13 lines, and the first one is built from STORE_NAME.
     */
    fun getAllDefaultAds(): List<String> = DEFAULT_AD_LIST

    /** 称重提示文字 */
    const val WEIGHING_HINT = "请放上商品等待秤稳定"
    
    /** 付款提示 */
    const val PAYMENT_HINT = "请扫码支付"
    
    /** 找零提示 */
    const val CHANGE_HINT = "找零金额"
    
    /** 交易完成提示 */
    const val COMPLETE_HINT = "交易完成"

    // ==================== 商品标签类型 ====================

    /** 商品标签类型 */
    enum class ProductTagType {
        /**
         * Entries become display text only through getProductTag. PROMOTION and HOT share the same
         * leading emoji, so only the words after it tell them apart.
         */
        PROMOTION,
        NEW,
        HOT,
        SPECIAL
    }

    /** 获取商品标签显示文本 */
    fun getProductTag(type: ProductTagType): String = when (type) {
        // The when has no else branch and covers every enum entry, so adding an entry stops
        // compilation until a branch is added here. The returned strings duplicate the standalone
        // *_TAG constants below, so both places must be edited together.
        ProductTagType.PROMOTION -> "🔥 促销"
        ProductTagType.NEW -> "✨ 新品"
        ProductTagType.HOT -> "🔥 热卖"
        ProductTagType.SPECIAL -> "💰 特价"
    }

    /** 特价标签 */
    const val SPECIAL_PRICE_TAG = "💰 特价"

    /** 热销标签 */
    const val HOT_SALE_TAG = "🔥 热卖"

    /** 新品标签 */
    const val NEW_PRODUCT_TAG = "✨ 新品"

    /** 促销标签 */
    const val PROMOTION_TAG = "🔥 促销"

    // ==================== 默认广告文案 ====================

    /** 默认广告循环列表 */
    val DEFAULT_AD_LIST = listOf(
        "🏪 $STORE_NAME 欢迎光临 🏪",
        "🔥 今日特惠 限时抢购 🔥",
        "💳 会员卡充值 充100送10元 💳",
        "🥬 新鲜蔬菜 天天低价 🥬",
        "🍖 精选肉类 品质保障 🍖",
        "🥛 乳制品新鲜直达 🥛",
        "🍎 时令水果 新鲜上市 🍎",
        "🛒 购物满58元 免费送货 🛒",
        "📱 支持微信、支付宝付款 📱",
        "💳 支持会员卡、积分抵现 💳",
        "⚠️ 请保管好您的随身物品 ⚠️",
        "🧾 小票是退换货凭证 请妥善保管 🧾",
        "📧 客服邮箱：service@mail.example 📧"
    )

    // ==================== 节日主题配置 ====================
    
    /** 节日主题模板 */
    object FestivalTemplates {
        
        /** 新年主题 */
        val NEW_YEAR = listOf(
            "🎊 新年快乐 万事如意 🎊",
            "🧧 春节特惠 全场9折 🧧",
            "🎁 购物满200送新年礼盒 🎁"
        )
        
        /** 春节主题 */
        val SPRING_FESTIVAL = listOf(
            "🧨 春节不打烊 天天有优惠 🧨",
            "🥟 新年新气象 团圆饭食材优惠 🥟",
            "🎊 开门大吉 购物抽红包 🎊"
        )
        
        /** 中秋主题 */
        val MID_AUTUMN = listOf(
            "🌕 中秋节快乐 阖家团圆 🌕",
            "🥮 月圆人团圆 月饼优惠购 🥮",
            "🎁 中秋送礼 精美礼盒特惠 🎁"
        )
        
        /** 双11主题 */
        val DOUBLE_ELEVEN = listOf(
            "🛍️ 双11狂欢节 全场5折起 🛍️",
            "💰 限时抢购 手慢无 💰",
            "🎉 购物津贴 满减优惠 叠加使用 🎉"
        )
        
        /** 双12主题 */
        val DOUBLE_TWELVE = listOf(
            "🎄 双12年终盛典 🎄",
            "🛒 全场低至3折 错过等一年 🛒",
            "🎁 购物满299送圣诞礼包 🎁"
        )
    }

    // ==================== 模式样式模板 ====================

    /** 各模式默认内容模板 */
    object ModeTemplates {
        /** 待机模式文案 */
        val welcomeContent: Map<String, String>
            get() = mapOf(
                "title" to "欢迎光临",
                "subtitle" to STORE_NAME,
                "mainText" to DEFAULT_WELCOME
            )
        
        /** 称重模式文案 */
        fun getWeighingContent(productName: String, price: Double, weight: Double, unit: String) = mapOf(
            "title" to "商品称重",
            "subtitle" to productName,
            "mainText" to String.format("%.2f %s", weight, unit),
            "priceText" to String.format("¥ %.2f/kg", price),
            "hint" to WEIGHING_HINT
        )
        
        /** 结算模式文案 */
        fun getCheckoutContent(totalAmount: Double, itemCount: Int, memberName: String?) = mapOf(
            "title" to "购物结算",
            "subtitle" to (memberName?.let { "会员：$it" } ?: "散客"),
            "mainText" to String.format("¥ %.2f", totalAmount),
            "hint" to "共 $itemCount 件商品"
        )
        
        /** 支付模式文案 */
        fun getPaymentContent(paymentType: String, amount: Double) = mapOf(
            "title" to "扫码支付",
            "subtitle" to paymentType,
            "mainText" to String.format("¥ %.2f", amount),
            "hint" to PAYMENT_HINT
        )
        
        /** 完成模式文案 */
        fun getCompleteContent(totalAmount: Double, changeAmount: Double, memberPoints: Int) = mapOf(
            "title" to COMPLETE_HINT,
            "subtitle" to THANK_YOU_TEXT,
            "mainText" to String.format("实收 ¥ %.2f", totalAmount),
            "changeText" to if (changeAmount > 0) String.format("找零 ¥ %.2f", changeAmount) else "",
            "pointsText" to if (memberPoints > 0) "+$memberPoints 积分" else ""
        )
    }

    // ==================== 样式常量 ====================

    /** 样式配置 */
    object StyleTemplates {

        /** 字体大小配置 */
        object FontSize {
            /**
             * These sizes are plain Float values. CONTENT_LARGE at 72 is twice TITLE_LARGE at 36.
             * BANNER and CONTENT_SMALL are separate constants that both happen to be 28, so
             * changing one leaves the other unchanged.
             */
            const val TITLE_LARGE = 36f
            const val TITLE_MEDIUM = 32f
            const val BANNER = 28f
            const val CONTENT_LARGE = 72f
            const val CONTENT_MEDIUM = 48f
            const val CONTENT_SMALL = 28f
            const val HINT = 20f
        }
        
        /** 圆角配置 */
        object CornerRadius {
            /**
             * Radii step down by 8 each time, from 24 to 16 to 8. Unlike FontSize, they are Int
             * rather than Float.
             */
            const val LARGE = 24
            const val MEDIUM = 16
            const val SMALL = 8
        }
        
        /** 内边距配置 */
        object Padding {
            /**
             * Below LARGE, each size halves: 40, 20, 10. EXTRA_LARGE at 60 is one and a half times
             * LARGE.
             */
            const val EXTRA_LARGE = 60
            const val LARGE = 40
            const val MEDIUM = 20
            const val SMALL = 10
        }
    }

    // ==================== 主题色彩 ====================

    /** 主题色彩配置 */
    object Theme {
        // 主色调
        const val PRIMARY_COLOR = "#1565C0"
        /**
         * Colors are kept as "#RRGGBB" text with no alpha part, so whatever uses them has to parse
         * the string into a color value.
         */
        const val SECONDARY_COLOR = "#1A237E"
        const val ACCENT_COLOR = "#FFD54F"
        
        // 功能色
        const val SUCCESS_COLOR = "#4CAF50"
        const val WARNING_COLOR = "#FF9800"
        const val INFO_COLOR = "#00BCD4"
        const val MEMBER_COLOR = "#9C27B0"
        
        // 文字色彩
        const val TEXT_PRIMARY = "#FFFFFF"
        /**
         * This and TEXT_PRIMARY are the only text colors defined here, and both use the same
         * six-digit hex form as the other theme strings.
         */
        const val TEXT_SECONDARY = "#90CAF9"
    }
}
