package com.selvolix.weighingscale.ui.main

/**
 * 客显状态数据
 */
data class CustomerDisplayData(
    // 商品信息
    val productName: String = "欢迎光临",
    val price: Double = 0.0,
    val weight: Double = 0.0,
    val totalAmount: Double = 0.0,
    val discountedAmount: Double = 0.0,
    val promotionDiscount: Double = 0.0,
    val promotionNames: String = "",
    // 结算信息
    val isSettled: Boolean = false,
    val changeAmount: Double = 0.0,
    // 会员信息
    val memberPoints: Int = 0,
    // 广告内容
    val adContent: String = "",
    // 显示模式
    val displayMode: CustomerDisplayMode = CustomerDisplayMode.WELCOME,
    // 广告列表（轮播）
    val adList: List<String> = listOf(
        "\uD83C\uDFEA 晨光小铺 欢迎光临 \uD83C\uDFEA",
        "\uD83D\uDD25 今日特惠 限时抢购 \uD83D\uDD25",
        "\uD83D\uDCB3 会员卡充值 充100送10元 \uD83D\uDCB3",
        "\uD83E\uDD6C 新鲜蔬菜 天天低价 \uD83E\uDD6C",
        "\uD83C\uDF56 精选肉类 品质保障 \uD83C\uDF56"
    ),
    // 当前广告索引
    val currentAdIndex: Int = 0,
    // 顾客屏二维码（支付码）
    val paymentQrCode: String = "",
    // 支付类型
    val paymentType: PaymentType = PaymentType.NONE,
    // 聚合码列表
    val aggregateQrCodes: List<AggregateQrCode> = emptyList(),
    // 二维码过期时间
    val qrExpiresAt: Long = 0,
    // 会员信息（扩展）
    val memberName: String = "",
    val memberBalance: Double = 0.0,
    // 数量和单位
    val quantity: Int = 1,
    val cartItemCount: Int = 0,
    val showWeight: Boolean = true,
    val unit: String = "kg",
    // 店铺名称
    val storeName: String = "晨光小铺",
    // 购物车商品列表
    val cartItems: List<CustomerDisplayCartItem> = emptyList()
)
