package com.selvolix.weighingscale.ui.main

/**
 * 客显显示模式
 */
enum class CustomerDisplayMode {
    /**
     * Default displayMode of CustomerDisplayData, so a fresh state starts here.
     */
    WELCOME,          // 欢迎模式
    WEIGHING,         // 称重中
    CHECKOUT,         // 结算中
    PAYMENT,          // 支付中（显示二维码）
    COMPLETE,         // 交易完成
    ADVERTISEMENT     // 广告模式
}
