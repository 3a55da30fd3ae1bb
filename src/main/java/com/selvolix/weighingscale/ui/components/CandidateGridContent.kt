/*
 * Fills a lazy grid with one cell per recognition candidate, keyed by CandidateKey through
 * ItemKeyLookup and given a null content type for every cell.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.State

import com.selvolix.weighingscale.ui.pages.AiRecognizeState
import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel

internal class CandidateGridContent(
    private val state: State<AiRecognizeState>,
    private val baseUrl: String,
    private val viewModel: AiRecognizeViewModel,
) : (LazyGridScope) -> Unit {
    override fun invoke(lazyGrid: LazyGridScope) {
        val candidates = state.value.candidates
        // The count, the keys, the content types and the cells all index this same candidates
        // snapshot, so index i names the same candidate in each of them.
        val itemContent = CandidateGridItemContent(candidates, baseUrl, viewModel, state)
        lazyGrid.items(
            count = candidates.size,
            key = ItemKeyLookup(CandidateKey, candidates),
            span = null,
            contentType = ItemContentTypeLookup(NoContentType, candidates),
            itemContent = { i -> itemContent.invoke(this, i) },
        )
    }
}
