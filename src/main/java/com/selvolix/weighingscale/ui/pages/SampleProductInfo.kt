package com.selvolix.weighingscale.ui.pages

/** 抽检商品信息 */
data class SampleProductInfo(
    val productId: String = "",
    val productName: String = "",
    val sampleCount: Int = 0,
    val verifiedCount: Int = 0,
)
