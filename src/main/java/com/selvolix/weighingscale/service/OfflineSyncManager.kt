/*
 * Keeps one shared manager that holds offline transactions in an in-memory map, writes the map to
 * SharedPreferences after each change, and sends the queued entries to the server one by one,
 * removing each one the server accepts. startAutoSync runs two loops on a private scope: one syncs
 * the queue every 30 seconds and one pulls a branch snapshot every five minutes, which
 * getCachedSnapshot serves for one hour. The other suspend methods each wrap a single HTTP call on
 * Dispatchers.IO and turn an exception into null, false or an empty list. Progress is exposed
 * through the syncState and syncStats flows.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.remote.ApiResponse
import com.selvolix.weighingscale.data.remote.NetworkClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * OfflineSyncManager - 离线同步管理器
 * 
 * 功能：
 * 1. Snapshot快照拉取（云端→本地缓存）
 * 2. 离线队列持久化与定时同步（本地→云端）
 * 3. 系统告警拉取与处理
 * 4. AI语音建品（语音文本→结构化数据→确认）
 * 5. 加工单创建与执行
 * 6. 模型更新检查
 */
class OfflineSyncManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "OfflineSyncManager"
        private const val SNAPSHOT_INTERVAL_MS = 5 * 60 * 1000L  // 5分钟拉快照
        private const val SYNC_INTERVAL_MS = 30 * 1000L           // 30秒重试同步
        private const val MAX_RETRY = 5

        @Volatile private var instance: OfflineSyncManager? = null
        /**
         * Double-checked locking on the volatile field. Only the application context is kept, so
         * the context passed on later calls is ignored.
         */
        fun getInstance(context: Context): OfflineSyncManager {
            return instance ?: synchronized(this) {
                instance ?: OfflineSyncManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val networkClient = NetworkClient.getInstance(context)
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failing loop from cancelling the other. dispose cancels both loops
     * together.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 同步状态
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    val syncState: StateFlow<SyncState> = _syncState

    // 离线队列（内存缓存+磁盘持久化）
    private val offlineQueue = ConcurrentHashMap<String, OfflineTx>()
    /**
     * The same preferences file stores the queue JSON under "offline_queue" and the snapshot under
     * "snapshot_cache" with its save time under "snapshot_time".
     */
    private val prefs = context.getSharedPreferences("offline_sync", Context.MODE_PRIVATE)

    // 同步统计
    private val _syncStats = MutableStateFlow(SyncStats())
    val syncStats: StateFlow<SyncStats> = _syncStats

    init {
        // Runs at construction, so entries saved in an earlier session are back in the queue
        // before any enqueue or sync.
        loadQueueFromDisk()
    }

    /**
     * 写入离线事务到队列
     */
    fun enqueue(tx: OfflineTx) {
        // Entries are keyed by queueNo, so enqueuing an existing queueNo replaces the older entry.
        // The whole queue is rewritten to disk on each call.
        offlineQueue[tx.queueNo] = tx
        saveQueueToDisk()
        Log.d(TAG, "离线队列新增: ${tx.queueNo} 类型:${tx.txType} 总数:${offlineQueue.size}")
        _syncStats.value = _syncStats.value.copy(pendingCount = offlineQueue.size)
    }

    /**
     * 启动自动同步
     */
    fun startAutoSync(branchId: String, deviceId: String) {
        // Every call starts two more loops on the shared scope. Each loop waits first, so the
        // first sync happens 30 seconds after the call.
        scope.launch {
            while (isActive) {
                delay(SYNC_INTERVAL_MS)
                if (offlineQueue.isNotEmpty()) {
                    syncToCloud(branchId, deviceId)
                }
            }
        }
        // 同时拉快照
        scope.launch {
            while (isActive) {
                delay(SNAPSHOT_INTERVAL_MS)
                // A failed pull is only logged and gets another try on the next five-minute tick.
                pullSnapshot(branchId)
            }
        }
    }

    /**
     * 同步离线队列到云端
     */
    suspend fun syncToCloud(branchId: String, deviceId: String): SyncResult {
        // Returns before touching syncState, so an empty queue never shows SYNCING.
        if (offlineQueue.isEmpty()) return SyncResult(0, 0, 0)
        
        _syncState.value = SyncState.SYNCING
        var success = 0
        var failed = 0
        var conflict = 0

        // Iterates over a copy of the entries. Anything enqueued during this pass waits for the
        // next round.
        for (tx in offlineQueue.values.toList()) {
            val response = withContext(Dispatchers.IO) {
                try {
                    // biz_time is formatted from the transaction's timestamp with the device's
                    // default time zone, using a new formatter for each entry.
                    val body = mapOf(
                        "branch_id" to branchId,
                        "register_id" to deviceId,
                        "tx_type" to tx.txType,
                        "tx_data" to tx.data,
                        "biz_time" to java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(java.util.Date(tx.timestamp))
                    )
                    networkClient.post("/api/offline-sync/queue", body)
                } catch (e: Exception) { null }
            }

            if (response?.success == true) {
                offlineQueue.remove(tx.queueNo)
                success++
            } else if (tx.retryCount >= MAX_RETRY) {
                conflict++
                Log.w(TAG, "同步冲突: ${tx.queueNo} 已达最大重试次数")
            } else {
                tx.retryCount++
                failed++
            }
        }

        // A single save after the loop persists both the removals and the raised retry counts.
        saveQueueToDisk()
        _syncState.value = SyncState.IDLE
        // totalSynced adds up across calls. pendingCount still includes entries that have reached
        // the retry limit.
        _syncStats.value = _syncStats.value.copy(
            pendingCount = offlineQueue.size,
            lastSyncTime = System.currentTimeMillis(),
            totalSynced = _syncStats.value.totalSynced + success
        )
        Log.i(TAG, "同步完成: 成功$success 失败$failed 冲突$conflict 剩余${offlineQueue.size}")
        return SyncResult(success, failed, conflict)
    }

    /**
     * 拉取门店数据快照
     */
    suspend fun pullSnapshot(branchId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = networkClient.get("/api/offline-sync/snapshot/$branchId")
            // data is cast to String. Data of another type throws, and the catch block turns that
            // into false.
            if (response.success && response.data != null) {
                // 缓存快照到本地
                saveSnapshot(response.data as String)
                Log.i(TAG, "数据快照拉取成功")
                true
            } else false
        } catch (e: Exception) {
            Log.e(TAG, "快照拉取失败: ${e.message}"); false
        }
    }

    /**
     * 检查模型更新
     */
    suspend fun checkModelUpdate(): ModelUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val response = networkClient.get(
                "/api/ai-model/latest/visual_recognition")
            if (response.success && response.data != null) {
                // The data string is parsed as JSON into ModelUpdateInfo. A parse error returns
                // null through the catch block.
                val model = gson.fromJson(response.data as String, ModelUpdateInfo::class.java)
                Log.i(TAG, "模型版本检查: ${model.version} 准确率:${model.accuracy}%")
                model
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "模型检查失败: ${e.message}"); null
        }
    }

    @Volatile
    var lastAlertError: String? = null
        private set

    /**
     * 拉取未处理告警（最多20条）。
     */
    suspend fun fetchAlerts(branchId: String): List<SystemAlert> = withContext(Dispatchers.IO) {
        try {
            // Asks only for unresolved alerts, with at most 20 on one page.
            val params = mapOf("branch_id" to branchId, "is_resolved" to 0, "pageSize" to 20)
            val response = networkClient.get("/api/alerts", params)
            if (response.success && response.data != null) {
                lastAlertError = null
                // The data is parsed as a map and its "list" entry is read. Each element is turned
                // back into JSON and parsed as SystemAlert. A missing or non-list "list" gives an
                // empty result.
                val result = gson.fromJson(response.data as String, 
                    object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type) as Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                (result["list"] as? List<Map<String, Any?>> ?: emptyList()).map {
                    gson.fromJson(gson.toJson(it), SystemAlert::class.java)
                }
            } else {
                lastAlertError = friendlyAlertError(response.error)
                Log.e(TAG, "告警拉取失败: ${response.error}"); emptyList()
            }
        } catch (e: Exception) {
            lastAlertError = friendlyAlertError(e.message)
            Log.e(TAG, "告警拉取失败: ${e.message}"); emptyList()
        }
    }

    /**
     * Keywords are checked in order, so a message matching the first keyword gets that text even
     * if it also contains later ones. Null and blank messages get the generic text, and any other
     * message is appended.
     */
    private fun friendlyAlertError(msg: String?): String {
        val m = msg.orEmpty()
        return when {
            m.contains("过期") -> "登录已过期，请重新登录后再查看告警"
            m.contains("禁用") || m.contains("不存在") || m.contains("无效") ->
                "登录状态已失效，请重新登录"
            m.isBlank() -> "告警获取失败（网络或服务异常）"
            else -> "告警获取失败：$m"
        }
    }

    /**
     * 解决告警
     */
    suspend fun resolveAlert(alertId: Long, note: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = mapOf("resolution_note" to note)
            // Only the success flag is returned. The response data is ignored.
            networkClient.put("/api/alerts/$alertId/resolve", body).success
        } catch (e: Exception) { false }
    }

    /**
     * AI语音建品 - 解析语音文本为结构化商品数据
     */
    suspend fun voiceCreateProduct(voiceText: String, branchId: String): VoiceParseResult? = 
        withContext(Dispatchers.IO) {
        try {
            val body = mapOf("voice_text" to voiceText, "branch_id" to branchId)
            val response = networkClient.post("/api/voice-product/create", body)
            // Returns null when the call fails, when data is missing, or when the JSON cannot be
            // parsed as VoiceParseResult.
            if (response.success && response.data != null) {
                gson.fromJson(response.data as String, VoiceParseResult::class.java)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "语音建品失败: ${e.message}"); null
        }
    }

    /**
     * 确认语音建品
     */
    suspend fun confirmVoiceProduct(params: VoiceConfirmParams): Boolean = withContext(Dispatchers.IO) {
        try {
            networkClient.post("/api/voice-product/confirm", params).success
        } catch (e: Exception) { false }
    }

    /**
     * 创建加工单，返回单号
     */
    suspend fun createProcessingOrder(params: ProcessingOrderParams): String? = withContext(Dispatchers.IO) {
        try {
            val response = networkClient.post("/api/processing", params)
            if (response.success && response.data != null) {
                val result = gson.fromJson(response.data as String, 
                    object : com.google.gson.reflect.TypeToken<Map<String, String>>() {}.type) as Map<String, String>
                // Reads order_no from a string map. The result is null if the key is absent.
                result["order_no"]
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "创建加工单失败: ${e.message}"); null
        }
    }

    /**
     * 执行加工
     */
    suspend fun executeProcessing(orderId: Long, actualQty: Double, wasteRate: Double): Boolean =
        withContext(Dispatchers.IO) {
        try {
            val body = mapOf("actual_output_quantity" to actualQty, "actual_waste_rate" to wasteRate)
            // Reports only whether the PUT with the actual output quantity and waste rate
            // succeeded.
            networkClient.put("/api/processing/$orderId/execute", body).success
        } catch (e: Exception) { false }
    }

    private fun saveQueueToDisk() {
        try {
            // Serializes the queue as a list. apply() writes asynchronously, so the call returns
            // before the disk write finishes.
            val json = gson.toJson(offlineQueue.values.toList())
            prefs.edit().putString("offline_queue", json).apply()
        } catch (e: Exception) { Log.e(TAG, "队列持久化失败: ${e.message}") }
    }

    private fun loadQueueFromDisk() {
        try {
            // With nothing saved this returns without changes. A parse failure is logged, and the
            // queue keeps whatever it already held.
            val json = prefs.getString("offline_queue", null) ?: return
            val list = gson.fromJson(json,
                object : com.google.gson.reflect.TypeToken<List<OfflineTx>>() {}.type) as List<OfflineTx>
            list.forEach { offlineQueue[it.queueNo] = it }
            Log.i(TAG, "从磁盘恢复离线队列: ${offlineQueue.size} 条")
            _syncStats.value = _syncStats.value.copy(pendingCount = offlineQueue.size)
        } catch (e: Exception) { Log.e(TAG, "队列恢复失败: ${e.message}") }
    }

    private fun saveSnapshot(data: String) {
        prefs.edit().putString("snapshot_cache", data)
            .putLong("snapshot_time", System.currentTimeMillis()).apply()
    }

    fun getCachedSnapshot(): String? {
        val ts = prefs.getLong("snapshot_time", 0)
        // A missing time defaults to 0, so the age is huge and null is returned. For example, a
        // snapshot saved at time T is returned at T+59 minutes but not at T+61 minutes.
        if (System.currentTimeMillis() - ts > 3600000) return null  // 1小时过期
        return prefs.getString("snapshot_cache", null)
    }

    /**
     * Cancels both auto-sync loops. After this, any coroutine launched on the cancelled scope is
     * cancelled at once.
     */
    fun dispose() { scope.cancel() }
}
