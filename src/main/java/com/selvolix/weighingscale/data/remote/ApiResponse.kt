/*
 * Wraps an API call result so that the success flag, the payload and the error message travel
 * together.
 */
package com.selvolix.weighingscale.data.remote

/**
 * 接口调用结果：成功时 data 为原始响应体字符串，失败时 error 为错误信息
 */
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
) {
    /**
     * Each factory fills only one side: success leaves error null, and error sets success to false
     * and leaves data null.
     */
    companion object {
        fun <T> success(data: T): ApiResponse<T> = ApiResponse(true, data)
        fun <T> error(msg: String): ApiResponse<T> = ApiResponse(false, error = msg)
    }
}
