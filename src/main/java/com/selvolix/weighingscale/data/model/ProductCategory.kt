package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * 商品分类模型
 */
data class ProductCategory(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val parentId: String? = null, // 父级ID
    val icon: String = "", // 图标
    val sortOrder: Int = 0, // 排序
    val productCount: Int = 0, // 商品数量
    val status: CategoryStatus = CategoryStatus.ACTIVE,
    val branchId: String = "" // 所属分店
)
