/*
 * Finds a Product by trimmed barcode in a map cached on the repository. The map is built on first
 * use.
 */
package com.selvolix.weighingscale.data.repository

import com.selvolix.weighingscale.data.model.Product

suspend fun findProductByBarcode(barcode: String, repository: OfflineRepository): Product? {
        val trimmed = barcode.trim()
        if (trimmed.isEmpty()) return null
        // The map is built and stored only when the cache is null. An empty result is cached too,
        // so later calls return null without rebuilding.
        val map = repository.barcodeMapCache ?: repository.buildBarcodeMap().also { repository.barcodeMapCache = it }
        if (map.isEmpty()) return null
        map[trimmed]?.let { return it }
        // Retry with leading zeros removed
        val stripped = trimmed.trimStart('0')
        // For example, "00123" is retried as "123". A code made only of zeros strips to empty and
        // is not retried.
        if (stripped.isNotEmpty()) map[stripped]?.let { return it }
        return null
    }
