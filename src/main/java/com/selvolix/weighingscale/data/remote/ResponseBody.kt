package com.selvolix.weighingscale.data.remote

/**
 * 统一响应结构：{code,message,data}
 */
data class ResponseBody(
    val code: Int? = null,
    val message: String? = null,
    val data: Any? = null
)
