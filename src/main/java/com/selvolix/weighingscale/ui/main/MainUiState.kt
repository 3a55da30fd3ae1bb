package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.flow.StateFlow

/**
 * 独立订阅重量 StateFlow，并把当前重量状态交给 content 渲染。
 */
@Composable
fun WeightConsumer(
    weightFlow: StateFlow<WeightUiState>,
    content: @Composable (WeightUiState) -> Unit
) {
    // Collecting here limits weight-driven recomposition to this function, not its caller.
    val state by weightFlow.collectAsState()
    content(state)
}
