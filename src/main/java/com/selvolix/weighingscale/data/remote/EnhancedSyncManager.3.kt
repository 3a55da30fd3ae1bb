package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * 增强型同步管理器
 */
class EnhancedSyncManager private constructor(private val context: Context) {

    private val gson = Gson()
    private val networkClient = NetworkClient(context)
    private val localRepository = OfflineRepository(context)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The caller sees success whenever the upload fails in transport or throws, because the record
     * is already saved locally. Only an explicit server rejection is reported as failure.
     */
    private suspend fun uploadPointsRecordTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A task whose data is not a PointsConsumptionRecord throws here, and the catch below
            // still reports it as success.
            val pointsRecord = task.data as PointsConsumptionRecord
            val result = networkClient.uploadPointsRecord(pointsRecord)
            
            when {
                result.isSuccess -> {
                    val apiResponse = result.getOrNull()
                    if (apiResponse?.success == true) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("上传积分记录失败: ${apiResponse?.error}"))
                    }
                }
                result.isFailure -> {
                    Logger.warn(Logger.SYNC, "积分记录上传失败，但本地已保存: ${pointsRecord.id}")
                    Result.success(Unit)
                }
                else -> {
                    Logger.warn(Logger.SYNC, "积分记录上传结果不明确，但本地已保存: ${pointsRecord.id}")
                    Result.success(Unit)
                }
            }
        } catch (e: Exception) {
            Logger.exception(Logger.SYNC, "上传积分记录任务失败", e)
            Result.success(Unit)
        }
    }

    /**
     * This follows the same rule as the points upload: only a server response with success false
     * counts as failure.
     */
    private suspend fun uploadBalanceRecordTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val balanceRecord = task.data as BalanceConsumptionRecord
            val result = networkClient.uploadBalanceRecord(balanceRecord)
            
            when {
                result.isSuccess -> {
                    val apiResponse = result.getOrNull()
                    if (apiResponse?.success == true) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("上传储值记录失败: ${apiResponse?.error}"))
                    }
                }
                result.isFailure -> {
                    Logger.warn(Logger.SYNC, "储值记录上传失败，但本地已保存: ${balanceRecord.id}")
                    Result.success(Unit)
                }
                else -> {
                    Logger.warn(Logger.SYNC, "储值记录上传结果不明确，但本地已保存: ${balanceRecord.id}")
                    Result.success(Unit)
                }
            }
        } catch (e: Exception) {
            Logger.exception(Logger.SYNC, "上传储值记录任务失败", e)
            Result.success(Unit)
        }
    }

    /**
     * Unlike the points and balance uploads, coupon issue and redeem tasks report transport errors
     * and exceptions as failures.
     */
    private suspend fun uploadCouponIssueTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val issueRecord = task.data as CouponIssueRecord
            val result = networkClient.uploadCouponIssueRecord(issueRecord)
            
            when {
                result.isSuccess -> {
                    val apiResponse = result.getOrNull()
                    if (apiResponse?.success == true) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("上传优惠券发放记录失败: ${apiResponse?.error}"))
                    }
                }
                result.isFailure -> {
                    Logger.warn(Logger.SYNC, "优惠券发放记录上传失败: ${issueRecord.id}")
                    Result.failure(result.exceptionOrNull() ?: Exception("上传失败"))
                }
                else -> {
                    Logger.warn(Logger.SYNC, "优惠券发放记录上传结果不明确: ${issueRecord.id}")
                    Result.failure(Exception("上传结果不明确"))
                }
            }
        } catch (e: Exception) {
            Logger.exception(Logger.SYNC, "上传优惠券发放记录任务失败", e)
            Result.failure(e)
        }
    }

    private suspend fun uploadCouponRedeemTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val redeemRecord = task.data as CouponRedeemRecord
            val result = networkClient.uploadCouponRedeemRecord(redeemRecord)
            
            when {
                result.isSuccess -> {
                    val apiResponse = result.getOrNull()
                    if (apiResponse?.success == true) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("上传优惠券兑换记录失败: ${apiResponse?.error}"))
                    }
                }
                result.isFailure -> {
                    Logger.warn(Logger.SYNC, "优惠券兑换记录上传失败: ${redeemRecord.id}")
                    Result.failure(result.exceptionOrNull() ?: Exception("上传失败"))
                }
                else -> {
                    Logger.warn(Logger.SYNC, "优惠券兑换记录上传结果不明确: ${redeemRecord.id}")
                    Result.failure(Exception("上传结果不明确"))
                }
            }
        } catch (e: Exception) {
            Logger.exception(Logger.SYNC, "上传优惠券兑换记录任务失败", e)
            Result.failure(e)
        }
    }

    private suspend fun syncProducts(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSyncTime = networkClient.getLastSyncTime()
            // Only changes since the last recorded sync time are requested.
            val result = networkClient.get("/api/sync/products?since=$lastSyncTime")
            if (result.success) {
                val productList = try {
                    // 兼容多种返回结构：
                    // 1) data 直接是 List
                    // 2) data 是 { list: [...] }
                    // 3) data 是 JSON 字符串
                    var dataObj: Any? = result.data
                    if (dataObj is String) {
                        // A blank string becomes null and ends as an empty list.
                        dataObj = if (dataObj.isNullOrBlank()) null else gson.fromJson(dataObj, Any::class.java)
                    }
                    var current: Any? = dataObj
                    var unwrapCount = 0
                    // This unwraps up to three nested wrappers, trying the keys in this order. For
                    // example, {"data":{"list":[p1,p2]}} takes two steps to reach [p1,p2].
                    while (unwrapCount < 3 && current is Map<*, *>) {
                        val next = current["data"] ?: current["list"] ?: current["members"] ?: current["promotions"] ?: current["coupons"] ?: current["rows"]
                        if (next == null) break
                        current = next
                        unwrapCount++
                    }

                    when (current) {
                        is List<*> -> current.filterIsInstance<Product>()
                        is Map<*, *> -> {
                            // This map is reached only if no wrapper key matched or three levels
                            // were already unwrapped. In the second case one more level is read,
                            // with "list" checked first.
                            val list = current["list"] ?: current["members"] ?: current["promotions"] ?: current["coupons"] ?: current["rows"] ?: current["data"]
                            when (list) {
                                is List<*> -> list.filterIsInstance<Product>()
                                else -> emptyList()
                            }
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    // A parse failure still saves an empty list and reports success with a count
                    // of 0.
                    emptyList<Product>()
                }
                localRepository.saveProducts(productList)
                // The count covers only elements that were Product instances; other elements are
                // dropped.
                Result.success(productList.size)
            } else {
                Result.failure(Exception(result.error ?: "同步商品失败"))
            }
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步商品异常", e)
            Result.failure(e)
        }
    }

    companion object {
        @Volatile private var instance: EnhancedSyncManager? = null
        /**
         * Double-checked locking creates one instance per process. The application context is kept
         * so an Activity context is not held.
         */
        fun getInstance(context: Context): EnhancedSyncManager = instance ?: synchronized(this) { instance ?: EnhancedSyncManager(context.applicationContext).also { instance = it } }
    }
}
