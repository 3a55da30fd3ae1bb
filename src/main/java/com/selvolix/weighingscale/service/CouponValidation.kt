package com.selvolix.weighingscale.service

/**
 * 优惠券验证结果
 * 
 * @属性:
 *   - valid: 是否有效
 *   - message: 验证消息
 * 
 * @逻辑:
 *   - valid 为 true 表示优惠券可用
 *   - valid 为 false 表示优惠券不可用
 * 
 * @边界:
 *   - message 默认为 null
 */
data class CouponValidation(
    val valid: Boolean,
    val message: String? = null
)
