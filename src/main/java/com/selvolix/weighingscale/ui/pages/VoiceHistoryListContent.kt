/*
 * Builds lazy-list content that shows each entry of the state's history as a HistoryItem, in list
 * order.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

private fun voiceHistoryListContent(state: State<VoiceProductState>): LazyListScope.() -> Unit = {
    items(state.value.history.size) { i ->
        HistoryItem(state.value.history[i])
    }
}
