/*
 * List row that passes readyForTraining and needsMoreSamples from the current state to
 * SampleStatsCard, reading state.value during composition.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SampleStatsItem(
    private val state: State<AiModelState>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        SampleStatsCard(this.state.value.readyForTraining, this.state.value.needsMoreSamples)
    }
}
