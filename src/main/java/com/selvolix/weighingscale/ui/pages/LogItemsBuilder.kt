/*
 * Fills a lazy list scope with one item per log entry, each drawn by ItemContent.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.service.AppLogCollector

internal class LogItemsBuilder(
    private val logs: MutableState<List<AppLogCollector.LogEntry>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reads the state once, so the item count and ItemContent use the same snapshot of
        // entries.
        val entries = logs.value
        lazyColumn.items(
            count = entries.size,
            key = null,
            contentType = { null },
            itemContent = ItemContent(entries)
        )
    }
}
