package com.selvolix.weighingscale.service

/**
 * USB 控制传输参数
 * @属性:
 *   - requestType: 请求类型
 *   - request: 请求代码
 *   - value: 请求值
 *   - index: 请求索引
 */
data class ControlParams(
    val requestType: Int,
    val request: Int,
    val value: Int,
    val index: Int
)
