/*
 * Draws the grid cell for one candidate index and marks it selected when it matches the state's
 * current selection. Tapping the cell hands that candidate to the view model through
 * SelectCandidateAction.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.selvolix.weighingscale.service.AiRecognizeService.AiRecognizeCandidate
import com.selvolix.weighingscale.ui.pages.AiRecognizeState
import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel

internal class CandidateGridItemContent(
    private val items: List<AiRecognizeCandidate>,
    private val baseUrl: String,
    private val viewModel: AiRecognizeViewModel,
    private val state: State<AiRecognizeState>,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val candidate = items[i]
        // When nothing is selected, both safe calls give null while candidate.name is non-null, so
        // no cell shows as selected.
        val selectedCandidate = state.value.selectedCandidate
        // Selected only when both product id and name match the current selection
        val isSelected =
            selectedCandidate?.productId == candidate.productId &&
                selectedCandidate?.name == candidate.name
        CandidateGridItem(
            candidate = candidate,
            baseUrl = baseUrl,
            selected = isSelected,
            onSelect = remember(viewModel, candidate) { SelectCandidateAction(viewModel, candidate) },
        )
    }
}
