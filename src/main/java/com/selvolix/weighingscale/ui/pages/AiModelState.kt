/*
 * Immutable snapshot of the AI model page: update-check result and progress, per-product sample
 * counts and their derived totals.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.service.ModelUpdateInfo

data class AiModelState(
    val visualModel: ModelUpdateInfo? = null,
    val isCheckingUpdate: Boolean = false,
    val sampleProducts: List<SampleProductInfo> = emptyList(),
    val readyForTraining: Int = 0,
    val needsMoreSamples: Int = 0
)
