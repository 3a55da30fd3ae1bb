/*
 * Builds the lazy grid items for the AI recognition page from AiRecognizeState, in a fixed order:
 * a header and one cell per candidate, then optional full-width rows for the error, the selected
 * candidate's actions and the learn message. The class is a LazyGridScope lambda, so it can be
 * passed directly as the grid's content block. Which sections appear depends on the state at the
 * time invoke runs. Each candidate cell reads the state again when it composes, so its highlight
 * follows the latest selection.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.main.WeightUiState

/**
 * Content of the candidate grid: header and candidates, error message,
 * actions for the selected candidate and the learn message.
 */
internal class CandidateGridContent(
    private val state: androidx.compose.runtime.State<AiRecognizeState>,
    private val baseUrl: String,
    private val viewModel: AiRecognizeViewModel,
    private val weightFlow: kotlinx.coroutines.flow.StateFlow<WeightUiState>,
    private val onAddToCart: (Product, Double) -> Unit,
    private val branchId: String
) : kotlin.jvm.functions.Function1<LazyGridScope, Unit> {
    override fun invoke(gridScope: LazyGridScope) {
        // Branch 1: candidate grid items (header + actual candidates).
        // Reads the current value of the state on each access.
        val cur = { state.value }
        // An empty candidate list produces neither the header nor any cells, so the header never
        // appears on its own.
        if (cur().candidates.isNotEmpty()) {
            // The header spans the whole line (maxLineSpan), so the candidate cells always start
            // on a new row.
            gridScope.item(
                span = { GridItemSpan(maxLineSpan) }
            ) {
                CandidateSectionHeader()
            }
            // Each key joins name and productId, so two candidates that share both would produce
            // the same key. Lazy grid keys must be unique, so this pair must be unique across
            // candidates.
            gridScope.items(
                items = cur().candidates,
                key = { "${it.name}_${it.productId}" },
                span = null
            ) { candidate ->
                val s = cur()
                // Selection is matched by name and productId rather than by object equality, so a
                // different instance with the same two values still shows as selected.
                val isSelected =
                    s.selectedCandidate?.name == candidate.name &&
                        s.selectedCandidate?.productId == candidate.productId
                CandidateGridItem(
                    candidate = candidate,
                    baseUrl = baseUrl,
                    isSelected = isSelected,
                    onSelect = { viewModel.selectCandidate(candidate) }
                )
            }
        }

        // Branch 2: error content.
        cur().error?.let { err ->
            gridScope.item(
                span = { GridItemSpan(maxLineSpan) }
            ) {
                CandidateErrorContent(error = err)
            }
        }

        // Branch 3: selected candidate + action buttons.
        cur().selectedCandidate?.let { selected ->
            gridScope.item(
                span = { GridItemSpan(maxLineSpan) }
            ) {
                SelectedCandidateActions(
                    weightFlow = weightFlow,
                    selected = selected,
                    onAddToCart = onAddToCart,
                    viewModel = viewModel,
                    branchId = branchId
                )
            }
        }

        // Branch 4: learn message.
        cur().learnMessage?.let { msg ->
            gridScope.item(
                span = { GridItemSpan(maxLineSpan) }
            ) {
                LearnMessageContent(message = msg)
            }
        }
    }
}
