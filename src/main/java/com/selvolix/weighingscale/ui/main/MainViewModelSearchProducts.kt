/*
 * Filters repository products by name (case-insensitive) or barcode substring and stores the
 * matches in UI state.
 */
package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.flow.update

/**
 * 搜索商品
 */
suspend fun MainViewModel.searchProducts(query: String) {
    val lowerQuery = query.lowercase().trim()
    val allProducts = offlineRepository.getProducts()
    // A blank query returns every product, uncapped; otherwise matches are capped at 20.
    val filtered = if (lowerQuery.isEmpty()) {
        allProducts
    } else {
        allProducts.filter {
            it.name.lowercase().contains(lowerQuery) ||
            (it.barcode ?: "").contains(lowerQuery)
        }.take(20)
    }
    _uiState.update { it.copy(remoteSearchResults = filtered) }
}
