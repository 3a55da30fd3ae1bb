/*
 * Holds one category's ID, name, sold quantity, sales amount and proportion.
 */
package com.selvolix.weighingscale.data.model

/**
 * Only the proportion has a default, zero.
 */
data class TopCategory(
    val categoryId: String,              // 类别ID
    val categoryName: String,            // 类别名称
    val quantity: Int,                   // 销量
    val amount: Double,                  // 销售额
    val proportion: Double = 0.0         // 占比
)
