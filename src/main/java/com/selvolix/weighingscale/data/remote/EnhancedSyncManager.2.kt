package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.BalanceRecord
import com.selvolix.weighingscale.data.model.CouponDistribution
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.PointsRecord
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 增强型数据同步管理器
 */
class EnhancedSyncManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: EnhancedSyncManager? = null

        fun getInstance(context: Context): EnhancedSyncManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // Only the application context is kept, so an Activity passed in is not held for the
            // life of the singleton.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: EnhancedSyncManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    enum class SyncTaskStatus {
        PENDING,
        SYNCING,
        SUCCESS,
        FAILED,
        CANCELLED
    }

    enum class SyncTaskType {
        UPLOAD_ORDER,
        UPLOAD_MEMBER,
        UPLOAD_POINTS_RECORD,
        UPLOAD_BALANCE_RECORD,
        UPLOAD_COUPON_ISSUE,
        UPLOAD_COUPON_REDEEM,
        DOWNLOAD_PRODUCTS,
        DOWNLOAD_MEMBERS,
        DOWNLOAD_COUPONS,
        DOWNLOAD_PROMOTIONS,
        DOWNLOAD_TEMPLATES
    }

    private val networkClient = NetworkClient.getInstance(context)
    private val gson = Gson()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 待同步队列
    private val pendingQueue = ConcurrentHashMap<String, SyncTask>()
    // 失败重试计数
    private val retryCountMap = ConcurrentHashMap<String, Int>()
    // 最大重试次数
    private val maxRetryCount: Int

    /**
     * 添加到待同步队列
     */
    fun addToOfflineQueue(task: SyncTask) {
        pendingQueue[task.id] = task
        savePendingQueue()
        // 如果网络可用，立即尝试同步
        if (networkClient.isNetworkAvailable()) {
            // Every enqueue starts its own pass, so several passes can overlap. A task already set
            // to SYNCING by one pass is skipped by the others.
            scope.launch { processQueue() }
        }
    }

    /**
     * 入队订单数据
     */
    fun queueOrder(order: Order) {
        val task = SyncTask(
            type = SyncTaskType.UPLOAD_ORDER,
            data = mapOf(
                "orderId" to order.id,
                "orderNo" to order.orderNo,
                "orderData" to gson.toJson(order)
            )
        )
        addToOfflineQueue(task)
    }

    /**
     * 入队会员更新
     */
    fun queueMemberUpdate(member: Member, pointsRecord: PointsRecord? = null) {
        val task = SyncTask(
            type = SyncTaskType.UPLOAD_MEMBER,
            data = mapOf(
                "memberId" to member.id,
                "memberData" to gson.toJson(member),
                "pointsRecord" to (pointsRecord?.let { gson.toJson(it) } ?: "")
            )
        )
        addToOfflineQueue(task)
    }

    /**
     * 入队积分记录
     */
    fun queuePointsRecord(record: PointsRecord) {
        val task = SyncTask(
            type = SyncTaskType.UPLOAD_POINTS_RECORD,
            data = mapOf(
                "recordId" to record.id,
                "recordData" to gson.toJson(record)
            )
        )
        addToOfflineQueue(task)
    }

    /**
     * 入队余额记录
     */
    fun queueBalanceRecord(record: BalanceRecord) {
        val task = SyncTask(
            type = SyncTaskType.UPLOAD_BALANCE_RECORD,
            data = mapOf(
                "recordId" to record.id,
                "recordData" to gson.toJson(record)
            )
        )
        addToOfflineQueue(task)
    }

    /**
     * 入队优惠券发放
     */
    fun queueCouponIssue(distribution: CouponDistribution, memberCoupon: MemberCoupon) {
        val task = SyncTask(
            type = SyncTaskType.UPLOAD_COUPON_ISSUE,
            data = mapOf(
                "distribution" to gson.toJson(distribution),
                "memberCoupon" to gson.toJson(memberCoupon)
            )
        )
        addToOfflineQueue(task)
    }

    /**
     * 处理待同步队列
     */
    private suspend fun processQueue() = withContext(Dispatchers.IO) {
        // This is a snapshot. Tasks added after it wait for the next pass.
        val tasks = pendingQueue.values.filter { it.status == SyncTaskStatus.PENDING }
        for (task in tasks) {
            // 任务状态可能在处理期间已改变，只处理仍待同步的任务
            if (task.status != SyncTaskStatus.PENDING) {
                continue
            }
            // The status is saved before the upload, so the task is not shown as PENDING while it
            // is in flight.
            task.status = SyncTaskStatus.SYNCING
            savePendingQueue()

            // Download types and any other unmatched type fail here and go through the retry path
            // until they reach FAILED.
            val result = when (task.type) {
                SyncTaskType.UPLOAD_ORDER -> uploadOrderTask(task)
                SyncTaskType.UPLOAD_MEMBER -> uploadMemberTask(task)
                SyncTaskType.UPLOAD_POINTS_RECORD -> uploadPointsRecordTask(task)
                SyncTaskType.UPLOAD_BALANCE_RECORD -> uploadBalanceRecordTask(task)
                SyncTaskType.UPLOAD_COUPON_ISSUE -> uploadCouponIssueTask(task)
                SyncTaskType.UPLOAD_COUPON_REDEEM -> uploadCouponRedeemTask(task)
                else -> Result.failure(Exception("未知任务类型"))
            }

            if (result.isSuccess) {
                // 成功后移除队列
                pendingQueue.remove(task.id)
                // The retry count is kept on the task itself. This map only gets cleared here.
                retryCountMap.remove(task.id)
            } else {
                // 失败重试
                task.retryCount++
                task.lastError = result.exceptionOrNull()?.message
                // FAILED tasks stay in pendingQueue, but the PENDING filter means no later pass
                // picks them up again.
                if (task.retryCount >= maxRetryCount) {
                    task.status = SyncTaskStatus.FAILED
                    Log.w("EnhancedSyncManager", "任务 ${task.id} 重试次数已达上限: ${task.retryCount}")
                } else {
                    // The delay holds up the whole loop, so the tasks behind it wait too. Backoff
                    // is 2^retryCount seconds, capped at 30s: 2s, 4s, 8s, 16s, then 30s instead of
                    // 32s.
                    task.status = SyncTaskStatus.PENDING
                    // 指数退避重试
                    delay(((1 shl task.retryCount) * 1000L).coerceAtMost(30000L))
                }
            }
            // The queue is saved after each task, so a crash loses at most the status of the task
            // in progress.
            savePendingQueue()
        }
    }

    /**
     * 上传订单任务
     */
    private suspend fun uploadOrderTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        uploadOrderTaskAction(task, this@EnhancedSyncManager)
    }

    /**
     * 上传会员任务
     */
    private suspend fun uploadMemberTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        uploadMemberTaskAction(task, this@EnhancedSyncManager)
    }

}
