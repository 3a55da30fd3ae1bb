/*
 * Reads the visual model from state and feeds its fields, a status string and a check-update
 * callback into ModelStatusCard.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class VisualModelItem(
    private val viewModel: AiModelViewModel,
    private val state: State<AiModelState>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Each field falls back on its own when visualModel is null: version 未知, accuracy 0.0,
        // inference time 0, status 未加载.
        val currentVersion = this.state.value.visualModel?.version ?: "未知"
        val currentAccuracy = this.state.value.visualModel?.accuracy ?: 0.0
        val inferenceTimeMs = this.state.value.visualModel?.inference_time_ms ?: 0
        val `status` = if (this.state.value.visualModel != null) "已部署" else "未加载"
        // remember keyed on viewModel keeps one callback across recompositions and builds a new
        // one only when the view model changes.
        val onCheckUpdate = remember(this.viewModel) { CheckUpdateAction(this.viewModel) }
        ModelStatusCard("视觉识别", currentVersion, currentAccuracy, inferenceTimeMs, status, onCheckUpdate, this.state.value.isCheckingUpdate)
    }
}
