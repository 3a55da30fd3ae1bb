package com.selvolix.weighingscale.data.remote

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EnhancedSyncManager private constructor(private val context: Context) {
    
    companion object {
        /**
         * Makes the write in the lock visible to the first, unlocked read.
         */
        @Volatile
        private var instance: EnhancedSyncManager? = null
        
        fun getInstance(context: Context): EnhancedSyncManager {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so this process-wide instance never holds
                // on to an Activity. The second null check inside the lock stops two threads that
                // both passed the first check from creating two managers.
                instance ?: EnhancedSyncManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * CoroutineScope adds a plain Job, so a child that fails with an exception cancels the scope
     * and its other children.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // 同步状态
    sealed class SyncState {
        data object Idle : SyncState()
        data class Syncing(val progress: Int, val total: Int, val message: String) : SyncState()
        data object Success : SyncState()
        data class Error(val message: String, val pendingCount: Int) : SyncState()
        data class Offline(val pendingCount: Int = 0) : SyncState()
    }
    
    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState
    
    /**
     * Get sync status text
     */
    fun getSyncStatusText(): String {
        // The progress value is printed followed by %, and total is not shown.
        return when (val state = _syncState.value) {
            is SyncState.Idle -> "空闲"
            is SyncState.Syncing -> "同步中: ${state.message} (${state.progress}%)"
            is SyncState.Success -> "同步成功"
            is SyncState.Error -> "同步失败: ${state.message}"
            is SyncState.Offline -> "离线模式 (待同步: ${state.pendingCount})"
        }
    }
    
    /**
     * Cancel sync
     */
    fun cancelSync() {
        // Only the running jobs are cancelled. The scope stays usable, so a later sync can still
        // launch on it.
        scope.coroutineContext.cancelChildren()
        _syncState.value = SyncState.Idle
    }
    
    /**
     * Destroy manager
     */
    fun destroy() {
        cancelSync()
        // The scope is cancelled after its children. From then on, any coroutine launched on it is
        // cancelled at once.
        scope.cancel()
    }

    /**
     * 同步结果
     */
    data class SyncResult(
        val success: Boolean,
        val syncedCount: Int = 0,
        val failedCount: Int = 0,
        val skippedCount: Int = 0,
        val message: String = ""
    )

    /**
     * 同步任务类型
     */
    enum class SyncTaskType {
        UPLOAD_ORDER,           // 上传订单
        UPLOAD_MEMBER,          // 上传会员
        UPLOAD_POINTS_RECORD,   // 上传积分流水
        UPLOAD_BALANCE_RECORD,  // 上传余额流水
        UPLOAD_COUPON_ISSUE,    // 上传优惠券发放
        UPLOAD_COUPON_REDEEM,   // 上传优惠券核销
        DOWNLOAD_PRODUCTS,      // 下载商品
        DOWNLOAD_MEMBERS,       // 下载会员
        DOWNLOAD_COUPONS,       // 下载优惠券模板
        DOWNLOAD_PROMOTIONS,    // 下载促销活动
        DOWNLOAD_TEMPLATES      // 下载小票模板
    }

    /**
     * 同步任务
     */
    data class SyncTask(
        val id: String = UUID.randomUUID().toString(),
        val type: SyncTaskType,
        val data: Map<String, Any>,
        val createdAt: Long = System.currentTimeMillis(),
        var status: SyncTaskStatus = SyncTaskStatus.PENDING,
        var retryCount: Int = 0,
        var lastError: String? = null
    )

    /**
     * 同步任务状态
     */
    enum class SyncTaskStatus {
        PENDING,    // 待处理
        SYNCING,    // 同步中
        SUCCESS,    // 成功
        FAILED,     // 失败
        CANCELLED   // 已取消
    }

    /**
     * 冲突信息
     */
    data class ConflictInfo(
        val localData: Map<String, Any>,
        val serverData: Map<String, Any>,
        val conflictType: ConflictType,
        val resolution: ConflictResolution = ConflictResolution.NONE
    )

    /**
     * 冲突类型
     */
    enum class ConflictType {
        VERSION_CONFLICT,   // 版本冲突
        DATA_MODIFIED,      // 数据已被修改
        DELETED_ON_SERVER,  // 服务器已删除
        DELETED_LOCALLY     // 本地已删除
    }

    /**
     * 冲突解决策略
     */
    enum class ConflictResolution {
        NONE,           // 无
        USE_LOCAL,      // 使用本地数据
        USE_SERVER,     // 使用服务器数据
        MERGE,          // 合并数据
        ASK_USER        // 询问用户
    }
}
