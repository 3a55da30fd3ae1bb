package com.selvolix.weighingscale.service

/**
 * AI 识图识品接口响应。
 */
data class AiRecognizeResponse(
    val code: Int? = null,
    val message: String? = null,
    val data: AiRecognizeData? = null
)
