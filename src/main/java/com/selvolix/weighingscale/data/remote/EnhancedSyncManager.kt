package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.repository.OfflineRepository
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EnhancedSyncManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "EnhancedSyncManager"
        
        @Volatile
        private var INSTANCE: EnhancedSyncManager? = null
        
        fun getInstance(context: Context): EnhancedSyncManager {
            return INSTANCE ?: synchronized(this) {
                // Holding the application context keeps the singleton from retaining an Activity;
                // the second null check inside the lock stops two threads from each creating an
                // instance.
                INSTANCE ?: EnhancedSyncManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val networkClient = NetworkClient.getInstance(context)
    private val localRepository = OfflineRepository(context)
    private val gson = Gson()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * With SupervisorJob, one failed sync coroutine does not cancel the scope, so later syncAll
     * calls still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 同步状态流
    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState
    
    // 待同步队列
    private val pendingQueue = ConcurrentHashMap<String, SyncTask>()
    
    // 各任务的重试次数
    private val retryCountMap = ConcurrentHashMap<String, Int>()
    private val maxRetryCount = 3
    
    // 同步间隔（毫秒）
    private val syncInterval = 60000L
    
    /**
     * 执行完整的数据同步
     */
    fun syncAll(callback: SyncCallback) {
        scope.launch {
            try {
                // Progress is a percentage out of 100, with fixed values per step.
                _syncState.value = SyncState.Syncing(0, 100, "开始同步...")
                
                // 1. 检查网络状态
                if (!networkClient.isNetworkAvailable()) {
                    _syncState.value = SyncState.Offline(pendingQueue.size)
                    callback.onError("网络不可用，请检查网络连接")
                    // Only this coroutine ends here; the state reports how many tasks are still
                    // queued and the sync time is not touched.
                    return@launch
                }
                
                // 2. 同步商品数据
                _syncState.value = SyncState.Syncing(10, 100, "同步商品...")
                syncProducts()
                
                // 3. 同步会员数据
                _syncState.value = SyncState.Syncing(30, 100, "同步会员...")
                syncMembers()
                
                // 4. 同步优惠券数据
                _syncState.value = SyncState.Syncing(50, 100, "同步优惠券...")
                syncCoupons()
                
                // 5. 同步促销数据
                _syncState.value = SyncState.Syncing(60, 100, "同步促销...")
                syncPromotions()
                
                // 6. 同步打印模板
                _syncState.value = SyncState.Syncing(70, 100, "同步模板...")
                syncTemplates()
                
                // 7. 上传离线数据
                _syncState.value = SyncState.Syncing(80, 100, "上传离线数据...")
                uploadOfflineData()
                
                // 8. 处理冲突
                _syncState.value = SyncState.Syncing(90, 100, "处理数据冲突...")
                handleConflicts()
                
                // 9. 更新同步时间
                networkClient.setLastSyncTime(System.currentTimeMillis())
                
                _syncState.value = SyncState.Success
                callback.onSuccess()
                
            } catch (e: Exception) {
                Log.e(TAG, "同步失败", e)
                // The error state carries the queue size so callers can show unsent work.
                _syncState.value = SyncState.Error(e.message ?: "同步失败", pendingQueue.size)
                callback.onError(e.message ?: "同步失败")
            }
        }
    }
    
    /**
     * 增量同步 - 只同步变更的数据
     */
    suspend fun incrementalSync(): SyncResult = withContext(Dispatchers.IO) {
        var successCount = 0
        var failCount = 0
        var conflictCount = 0
        
        try {
            // This path reads the last sync time but never sets it, so repeated calls request the
            // same change window.
            val lastSyncTime = networkClient.getLastSyncTime()
            
            // 增量同步商品
            val productResult = downloadChangedProducts(lastSyncTime)
            successCount += productResult.syncedCount
            failCount += productResult.failedCount
            
            // 增量同步会员
            val memberResult = downloadChangedMembers(lastSyncTime)
            successCount += memberResult.syncedCount
            failCount += memberResult.failedCount
            
            // 增量同步优惠券（结果不计入统计）
            val couponResult = downloadChangedCoupons(lastSyncTime)
            
            // 上传离线数据
            val uploadResult = uploadOfflineData()
            successCount += uploadResult.syncedCount
            failCount += uploadResult.failedCount
            
            SyncResult(true, successCount, failCount, conflictCount, null)
            
        } catch (e: Exception) {
            Log.e(TAG, "增量同步失败", e)
            // Counts are reset to zero on failure, even for steps that completed before the
            // exception.
            SyncResult(false, 0, 0, 0, e.message ?: "增量同步失败")
        }
    }
}
