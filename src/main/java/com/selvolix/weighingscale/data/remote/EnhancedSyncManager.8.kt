package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.repository.OfflineRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnhancedSyncManager(
    private val context: Context,
    private val networkClient: NetworkClient,
    private val localRepository: OfflineRepository,
    private val gson: Gson = Gson()
) {
    companion object {
        private const val TAG = "EnhancedSyncManager"
    }
    
    
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Dates use the device's default locale and time zone, and the text carries no offset.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    // 待同步队列
    private val pendingQueue = ConcurrentHashMap<String, SyncTask>()
    
    
    private suspend fun downloadChangedCoupons(lastSyncTime: Long): SyncResult = withContext(Dispatchers.IO) {
        try {
            val response = networkClient.get(
                "/api/sync/coupons/changes?since=$lastSyncTime"
            )

            if (response.success) {
                val coupons = parseJsonList<CouponTemplate>(response.data)

                localRepository.saveCouponTemplates(coupons)

                SyncResult(
                    success = true,
                    processedCount = coupons.size
                )
            } else {
                SyncResult(
                    success = false,
                    errorCount = 1,
                    error = response.error ?: "下载变更优惠券失败"
                )
            }
        } catch (e: Exception) {
            SyncResult(
                success = false,
                errorCount = 1,
                error = e.message ?: "下载变更优惠券异常"
            )
        }
    }
    
    /**
     * 上传离线数据
     */
    private suspend fun uploadOfflineData(): SyncResult = withContext(Dispatchers.IO) {
        var processedCount = 0
        var errorCount = 0
        
        // 上传待同步订单
        val pendingOrders = localRepository.getPendingOrders()
        for (order in pendingOrders) {
            try {
                val orderData = mapOf(
                    "orderNo" to order.orderNo,
                    "branchId" to order.branchId,
                    "cashierId" to order.cashierId,
                    "totalAmount" to order.finalAmount,
                    "createdAt" to dateFormat.format(Date(order.createdAt))
                )
                
                val response = networkClient.post("/api/orders", orderData)
                
                if (response.success) {
                    // Only accepted orders are marked SYNCED. Failed ones keep their pending
                    // status and are sent again on the next run.
                    localRepository.updateOrderSyncStatus(order.id, SyncStatus.SYNCED)
                    processedCount++
                } else {
                    errorCount++
                }
            } catch (e: Exception) {
                // A failure on one order is counted and the loop moves on to the next.
                errorCount++
                Log.e(TAG, "上传订单 ${order.orderNo} 失败", e)
            }
        }
        
        // 上传同步队列
        processQueue()
        
        // Success means no order failed. The remaining count is read after processQueue has run.
        SyncResult(errorCount == 0, processedCount, errorCount, pendingQueue.size)
    }
    
    /**
     * 处理冲突
     */
    private suspend fun handleConflicts() = withContext(Dispatchers.IO) {
    }
    
    /**
     * 冲突解决策略
     */
    enum class ConflictResolution {
        NONE,          // 无冲突
        USE_LOCAL,     // 使用本地版本
        USE_SERVER,    // 使用服务器版本
        MERGE,         // 合并
        ASK_USER       // 询问用户
    }
    
    /**
     * 获取待解决的冲突列表
     */
    fun getPendingConflicts(): List<ConflictInfo> {
        return emptyList()
    }
    
    /**
     * 解决冲突
     */
    fun resolveConflict(conflictId: String, resolution: ConflictResolution) {
        scope.launch {
            // 解决指定冲突
        }
    }
    
    // ==================== 辅助方法 ====================
    
    // Unwraps up to three levels of "data"/"list"/... wrappers before reading the list
    private inline fun <reified T> parseJsonList(data: Any?): List<T> {
        return try {
            // A blank string becomes null and ends as an empty list.
            val parsed = when (data) {
                is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                else -> data
            }
            var current: Any? = parsed
            var depth = 0
            // Unwraps at most three nested wrapper maps. A deeper list is not reached and gives an
            // empty result.
            while (depth < 3 && current is Map<*, *>) {
                val map = current as Map<*, *>
                // Keys are tried in this order, so "data" wins over "list" when both exist. If
                // none is present, break leaves current on that map, and the map is read again
                // below.
                current = map["data"] ?: map["list"] ?: map["members"] ?: map["promotions"] ?: map["coupons"] ?: map["rows"] ?: break
                depth++
            }
            // Only elements that are already T are kept; others are dropped, not converted.
            when (current) {
                is List<*> -> current.filterIsInstance<T>()
                is Map<*, *> -> {
                    // Here "list" is tried before "data", the reverse of the loop's priority.
                    val list = current["list"] ?: current["members"] ?: current["promotions"] ?: current["coupons"] ?: current["rows"] ?: current["data"]
                    if (list is List<*>) list.filterIsInstance<T>() else emptyList()
                }
                else -> emptyList<T>()
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析数据文件列表失败", e)
            emptyList()
        }
    }
    
    private fun savePendingQueue() {
        val json = gson.toJson(pendingQueue.values.toList())
        // apply() writes in the background, so the file may lag this call.
        context.getSharedPreferences("sync_queue", Context.MODE_PRIVATE)
            .edit()
            .putString("pending_tasks", json)
            .apply()
    }
    
    /**
     * 获取待同步数量
     */
    suspend fun getPendingSyncCount(): Int {
        val queueCount = pendingQueue.size
        val ordersCount = localRepository.getPendingOrders().size
        return queueCount + ordersCount
    }
}
