package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * 优惠券模板 —— 定义优惠券的类型、面值、门槛、适用范围、有效期。
 */
data class CouponTemplate(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",                              // 券名称（如"新客满100减20"）
    val type: CouponType = CouponType.DISCOUNT,         // 券类型
    val value: Double = 0.0,                            // 面值/折扣（满减金额或折扣率如0.8）
    val minAmount: Double = 0.0,                        // 满额门槛（0=无门槛）
    val maxDiscount: Double = 0.0,                      // 最大优惠上限（折扣券用，0=无限）
    val totalQuantity: Int = 0,                         // 总发行量（0=不限）
    val issuedCount: Int = 0,                           // 已发放数量
    val validDays: Int = 30,                            // 领取后有效天数
    val validFrom: Long = 0L,                           // 有效期起始（0=不限）
    val validTo: Long = 0L,                             // 有效期截止（0=不限）
    val applicableProducts: List<String> = emptyList(), // 适用商品ID列表（空=全部）
    val applicableCategories: List<String> = emptyList(),// 适用分类ID列表（空=全部）
    val applicableLevels: List<MemberLevel> = MemberLevel.entries.toList(), // 适用会员等级
    val branchIds: List<String> = emptyList(),          // 适用门店ID列表（空=全部门店）
    val autoIssueRules: List<AutoIssueRule> = emptyList(), // 自动发放规则
    val description: String = "",                       // 使用说明
    val imageUrl: String = "",                          // 券面图片（面值图标）
    val color: String = "#FF6B6B",
    val status: CouponTemplateStatus = CouponTemplateStatus.ACTIVE,
    val branchId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
