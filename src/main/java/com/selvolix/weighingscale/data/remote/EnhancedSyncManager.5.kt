package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class EnhancedSyncManager private constructor(
    private val context: Context
) {
    internal val networkClient = NetworkClient.getInstance(context)
    internal val localRepository = OfflineRepository.getInstance(context)
    private val gson = Gson()
    /**
     * With SupervisorJob, one failed child does not cancel the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        @Volatile
        private var instance: EnhancedSyncManager? = null

        fun getInstance(context: Context): EnhancedSyncManager {
            // Double-checked locking. Only the application context is kept, so the singleton never
            // holds an Activity.
            return instance ?: synchronized(this) {
                instance ?: EnhancedSyncManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private suspend fun syncCoupons(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSyncTime = networkClient.getLastSyncTime()
            val response = networkClient.get("/api/sync/coupons?since=$lastSyncTime")

            if (!response.success) {
                return@withContext Result.failure(Exception(response.error ?: "同步优惠券失败"))
            }

            // 解析为 List<CouponTemplate>，兼容：
            // 1) 纯数组
            // 2) { list: [...] } / { promotions: [...] } / { data: [...] } / { data: { ... } }
            val list: List<CouponTemplate> = try {
                // data 可能是 String（JSON），先解析为对象再判断类型
                var root: Any? = when (val raw = response.data) {
                    is String -> if (raw.isNotBlank()) gson.fromJson(raw, Any::class.java) else null
                    else -> raw
                }

                // 逐层识别常见包裹键（如 { data: { list: [...] } }），最多解三层
                var steps = 0
                // At most three wrapper levels are peeled. Keys are tried in this order, so "data"
                // wins over "list" when both exist, and the loop stops at the first map that has
                // none of them.
                while (steps < 3 && root is Map<*, *>) {
                    val inner = root["data"] ?: root["list"] ?: root["members"] ?: root["promotions"]
                        ?: root["coupons"] ?: root["rows"] ?: break
                    root = inner
                    steps++
                }

                // A map reaches this point only after three unwraps, because the loop breaks
                // earlier when no wrapper key is found.
                when (root) {
                    is List<*> -> root.filterIsInstance<CouponTemplate>()
                    is Map<*, *> -> {
                        // 兜底：对象里仍可能直接装 list 字段
                        val candidate = root["list"] ?: root["members"] ?: root["promotions"] ?: root["coupons"] ?: root["rows"] ?: root["data"]
                        (candidate as? List<*>)?.filterIsInstance<CouponTemplate>() ?: emptyList()
                    }
                    else -> emptyList()
                }
            } catch (e: Exception) {
                // Parse errors are swallowed here, so the sync still returns success with a count
                // of zero.
                Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                emptyList()
            }

            // An empty list is passed on too, even after a parse failure. Promotions below skip
            // the save in that case.
            localRepository.saveCouponTemplates(list)
            Result.success(list.size)
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步优惠券异常", e)
            Result.failure(e)
        }
    }

    private suspend fun syncPromotions(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSyncTime = networkClient.getLastSyncTime()
            val response = networkClient.get("/api/sync/promotions?since=$lastSyncTime")

            if (response.success) {
                // 1) 解析为 List<Promotion>（兼容字符串/包裹结构）
                val list: List<Promotion> = try {
                    var root: Any? = when (val raw = response.data) {
                        is String -> if (raw.isNotBlank()) gson.fromJson(raw, Any::class.java) else null
                        else -> raw
                    }
                    var steps = 0
                    while (steps < 3 && root is Map<*, *>) {
                        // Same unwrapping as for coupons, up to three levels, with the same key
                        // order.
                        val inner = root["data"] ?: root["list"] ?: root["members"] ?: root["promotions"]
                            ?: root["coupons"] ?: root["rows"] ?: break
                        root = inner
                        steps++
                    }
                    when (root) {
                        is List<*> -> root.filterIsInstance<Promotion>()
                        is Map<*, *> -> {
                            val candidate = root["list"] ?: root["members"] ?: root["promotions"] ?: root["coupons"] ?: root["rows"] ?: root["data"]
                            (candidate as? List<*>)?.filterIsInstance<Promotion>() ?: emptyList()
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    emptyList()
                }

                // 2) 仅覆盖数据库
                if (list.isNotEmpty()) {
                    localRepository.savePromotions(list)
                } else {
                    // 无数据时不清空本地数据，避免“无故丢失”
                    val keep = localRepository.getPromotions()
                    Log.i("EnhancedSyncManager", "促销同步：本次无数据，保留本地促销 ${keep.size} 条")
                }

                Result.success(list.size)
            } else {
                Result.failure(Exception(response.error ?: "同步促销失败"))
            }
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步促销异常", e)
            Result.failure(e)
        }
    }

}
