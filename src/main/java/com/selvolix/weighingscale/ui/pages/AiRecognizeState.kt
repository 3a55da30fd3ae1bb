package com.selvolix.weighingscale.ui.pages

import android.graphics.Bitmap
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.service.AiRecognizeService

// region ======================== AI识别状态 ========================
data class AiRecognizeState(
    val capturedBitmap: Bitmap? = null,
    val isRecognizing: Boolean = false,
    val candidates: List<AiRecognizeService.AiRecognizeCandidate> = emptyList(),
    val aiTopLabel: String? = null,
    val selectedCandidate: AiRecognizeService.AiRecognizeCandidate? = null,
    val error: String? = null,
    val addedCount: Int = 0,
    val isLearning: Boolean = false,
    val learnMessage: String? = null,
    // 手动搜索结果
    val manualRemoteResults: List<Product> = emptyList(),
    val manualRemoteSearching: Boolean = false
)
// endregion
