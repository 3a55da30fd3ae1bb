package com.selvolix.weighingscale.data.remote

import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class EnhancedSyncManager(
    private val networkClient: NetworkClient,
    private val localRepository: OfflineRepository
) {

    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ==================== 下载变更数据 ====================

    /**
     * 下载变更的商品
     */
    private suspend fun downloadChangedProducts(lastSyncTime: Long): SyncResult {
        return withContext(Dispatchers.IO) {
            try {
                val since = lastSyncTime

                val response = networkClient.get("/api/sync/products/changes?since=$since")

                if (response.success) {
                    val data = response.data
                    val productsData: List<Product> = try {
                        var current: Any? = data
                        if (current is String) {
                            // A blank string is treated as no data and ends in an empty list.
                            current = if (current.isNotBlank()) gson.fromJson(current, Any::class.java) else null
                        }
                        // 逐层解开包装字段，最多三层
                        var depth = 0
                        // Unwrap nested wrapper maps, at most three levels deep. At each level the
                        // first key found, in the order data, list, members, promotions, coupons,
                        // rows, is followed. For example, {"data":{"list":[…]}} unwraps twice and
                        // ends on the list. A map with none of these keys stops the loop early.
                        while (depth < 3 && current is Map<*, *>) {
                            val nested = current["data"] ?: current["list"] ?: current["members"]
                                ?: current["promotions"] ?: current["coupons"] ?: current["rows"]
                                ?: break
                            current = nested
                            depth++
                        }
                        // Elements that are not Product instances are dropped without any error.
                        when (current) {
                            is List<*> -> current.filterIsInstance<Product>()
                            is Map<*, *> -> {
                                // If a map is still left after three levels, one more lookup is
                                // made with a different key order, with data checked last. A value
                                // that is not a list gives an empty result.
                                val inner = (current["list"] ?: current["members"] ?: current["promotions"]
                                    ?: current["coupons"] ?: current["rows"] ?: current["data"]) as? List<*>
                                inner?.filterIsInstance<Product>() ?: emptyList()
                            }
                            else -> emptyList()
                        }
                    } catch (e: Exception) {
                        // A parse failure is only logged. The empty list is still saved, and the
                        // call reports success with a count of 0.
                        Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                        emptyList()
                    }

                    // 保存到本地
                    localRepository.saveProducts(productsData)

                    // Success here means the request succeeded. The count is the number of items
                    // saved, which can be 0.
                    SyncResult(
                        success = true,
                        syncedCount = productsData.size
                    )
                } else {
                    // failedCount is 1 per failed request, not per item.
                    SyncResult(
                        success = false,
                        failedCount = 1,
                        message = response.error ?: "下载变更商品失败"
                    )
                }
            } catch (e: Exception) {
                // Exceptions from the request or the save become a failure result and are not
                // rethrown.
                SyncResult(
                    success = false,
                    failedCount = 1,
                    message = e.message ?: "下载变更商品异常"
                )
            }
        }
    }

    /**
     * 下载变更的会员
     */
    private suspend fun downloadChangedMembers(lastSyncTime: Long): SyncResult {
        return withContext(Dispatchers.IO) {
            try {
                val since = lastSyncTime

                val response = networkClient.get("/api/sync/members/changes?since=$since")

                if (response.success) {
                    val data = response.data
                    val membersData: List<Member> = try {
                        var current: Any? = data
                        if (current is String) {
                            current = if (current.isNotBlank()) gson.fromJson(current, Any::class.java) else null
                        }
                        // 逐层解开包装字段，最多三层
                        var depth = 0
                        // Same unwrapping as for products, but elements must be Member instances.
                        while (depth < 3 && current is Map<*, *>) {
                            val nested = current["data"] ?: current["list"] ?: current["members"]
                                ?: current["promotions"] ?: current["coupons"] ?: current["rows"]
                                ?: break
                            current = nested
                            depth++
                        }
                        when (current) {
                            is List<*> -> current.filterIsInstance<Member>()
                            is Map<*, *> -> {
                                val inner = (current["list"] ?: current["members"] ?: current["promotions"]
                                    ?: current["coupons"] ?: current["rows"] ?: current["data"]) as? List<*>
                                inner?.filterIsInstance<Member>() ?: emptyList()
                            }
                            else -> emptyList()
                        }
                    } catch (e: Exception) {
                        Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                        emptyList()
                    }

                    // 保存到本地
                    localRepository.saveMembers(membersData)

                    SyncResult(
                        success = true,
                        syncedCount = membersData.size
                    )
                } else {
                    SyncResult(
                        success = false,
                        failedCount = 1,
                        message = response.error ?: "下载变更会员失败"
                    )
                }
            } catch (e: Exception) {
                SyncResult(
                    success = false,
                    failedCount = 1,
                    message = e.message ?: "下载变更会员异常"
                )
            }
        }
    }
}
