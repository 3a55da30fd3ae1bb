/*
 * Fixed text for the customer screen: greeting, weighing, payment, completion and change prompts,
 * the store name, and a rotating ad list. getAllDefaultAds returns that same list, whose first
 * five lines match the default adList in CustomerDisplayData and which adds eight more.
 */
package com.selvolix.weighingscale.ui.main

/**
 * 客显话术模板
 */
object CustomerDisplayTemplates {
    // 欢迎语
    const val DEFAULT_WELCOME = "欢迎光临晨光小铺"
    /**
     * Holds only the member greeting, with no name or placeholder inside, unlike DEFAULT_WELCOME,
     * which names the store.
     */
    const val MEMBER_WELCOME = "尊敬的会员"

    // 称重提示
    const val WEIGHING_HINT = "请放上商品等待秤稳定"

    // 支付提示
    const val PAYMENT_HINT = "请扫码支付"

    // 完成提示
    const val COMPLETE_HINT = "交易完成"

    // 找零提示
    const val CHANGE_HINT = "找零金额"

    // 店铺名
    const val STORE_NAME = "晨光小铺"

    // 默认广告列表
    val DEFAULT_AD_LIST = listOf(
        "\uD83C\uDFEA 晨光小铺 欢迎光临 \uD83C\uDFEA",
        "\uD83D\uDD25 今日特惠 限时抢购 \uD83D\uDD25",
        "\uD83D\uDCB3 会员卡充值 充100送10元 \uD83D\uDCB3",
        "\uD83E\uDD6C 新鲜蔬菜 天天低价 \uD83E\uDD6C",
        "\uD83C\uDF56 精选肉类 品质保障 \uD83C\uDF56",
        "\uD83E\uDD5B 乳制品新鲜直达 \uD83E\uDD5B",
        "\uD83C\uDF4E 时令水果 新鲜上市 \uD83C\uDF4E",
        "\uD83D\uDED2 购物满58元 免费送货 \uD83D\uDED2",
        "\uD83D\uDCF1 支持微信、支付宝付款 \uD83D\uDCF1",
        "\uD83D\uDCB3 支持会员卡、积分抵现 \uD83D\uDCB3",
        "\u26A0\uFE0F 请保管好您的随身物品 \u26A0\uFE0F",
        "\uD83E\uDDFE 小票是退换货凭证 请妥善保管 \uD83E\uDDFE",
        "\uD83D\uDCE7 客服邮箱：service@shop.example \uD83D\uDCE7"
    )

    // 获取全部默认广告
    fun getAllDefaultAds(): List<String> = DEFAULT_AD_LIST
}
