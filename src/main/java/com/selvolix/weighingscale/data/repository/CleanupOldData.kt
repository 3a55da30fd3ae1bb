/*
 * Keeps only orders created after a cutoff and rewrites orders.json in the repository's data
 * directory with them. Returns the number of orders kept.
 */
package com.selvolix.weighingscale.data.repository

import android.util.Log
import java.io.File

suspend fun cleanupOldData(repository: OfflineRepository, daysToKeep: Int): Int {
        // The day count is multiplied out as an Int and then widened by 1000L. For example, 7 days
        // gives 604,800,000 ms before now.
        val cutoffTime = System.currentTimeMillis() - daysToKeep * 24 * 60 * 60 * 1000L
        val orders = repository.getOrders()
        // The comparison is strict, so an order created exactly at the cutoff is dropped.
        val recentOrders = orders.filter { it.createdAt > cutoffTime }
        val ordersFile = File(repository.dataDir, "orders.json")
        val json = repository.gson.toJson(recentOrders)
        ordersFile.writeText(json)
        Log.d(repository.TAG, "Cleanup completed, kept ${recentOrders.size} orders")
        return recentOrders.size
    }
