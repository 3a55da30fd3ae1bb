/*
 * Feeds the current weight, whether it is stable, and whether a candidate is selected into
 * WeightStatusBar.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.ui.main.WeightUiState

/**
 * 作用：重量状态栏内容。
 * 限制：仅用于 AiRecognizePage。
 */
@Composable
internal fun WeightStatusBarContent(
    w: WeightUiState,
    state: androidx.compose.runtime.State<AiRecognizeState>
) {
    // Reading state.value during composition makes this recompose whenever the selected candidate
    // changes.
    WeightStatusBar(
        w.currentWeight,
        w.isWeightStable,
        state.value.selectedCandidate != null
    )
}
