/*
 * Gson-mapped data body of the AI recognition response; engine_used and top_label map to camelCase
 * fields, and every field may be null.
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

data class AiRecognizeData(
    val source: String? = null,
    @SerializedName("engine_used") val engineUsed: String? = null,
    val count: Int? = null,
    val candidates: List<AiRecognizeService.AiRecognizeCandidate>? = null,
    @SerializedName("top_label") val topLabel: String? = null
)
