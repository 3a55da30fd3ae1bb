package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.CoroutineScope

// Coroutine block that reloads inventory and its logs when launched.
internal class FetchInventoryOnScope(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; inventory is fetched before its logs, one after the other.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.fetchStoreInventory()
        viewModel.fetchInventoryLogs()
    }
}
