package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.service.AiRecognizeService.AiRecognizeCandidate

/**
 * 作用：候选菜品 key 生成函数。
 * 限制：仅用于 AiRecognizePage 的 LazyVerticalGrid。
 */
private val CandidateLabel: (AiRecognizeCandidate) -> Any = { it.productId ?: it.name }
