/*
 * Keeps a local point-of-sale store in step with a server. It downloads changed products, members,
 * coupon templates, promotions and print templates and merges them into OfflineRepository. It also
 * uploads offline orders and queued change tasks. syncAll runs every step in a fixed order on a
 * background scope and reports through syncState and a callback; incrementalSync runs a smaller
 * pass and returns counts. Offline writes enter pendingQueue as SyncTask records, which are
 * persisted to SharedPreferences after each change, reloaded at construction, and drained by
 * processQueue with claiming, retry counts and backoff.
 */
package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.BalanceRecord
import com.selvolix.weighingscale.data.model.CouponDistribution
import com.selvolix.weighingscale.data.model.CouponRedemption
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.PointsRecord
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.repository.OfflineRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * The constructor is private, so getInstance is the only way to get an instance. The queue, the
 * state flow and the coroutine scope all live on that one instance and are shared by every caller.
 */
class EnhancedSyncManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "EnhancedSyncManager"
        
        @Volatile
        private var INSTANCE: EnhancedSyncManager? = null
        
        fun getInstance(context: Context): EnhancedSyncManager {
            // The first read takes no lock. The second read, inside the lock, stops two threads
            // that both passed the first check from each building an instance.
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds an Activity.
                // A context passed after the first creation is ignored.
                INSTANCE ?: EnhancedSyncManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * These are internal rather than private so code in this module can reach them; processQueue
     * hands this manager to the upload task objects.
     */
    internal val networkClient = NetworkClient.getInstance(context)
    internal val localRepository = OfflineRepository.getInstance(context)
    /**
     * One Gson instance serves two jobs: it persists the task queue, and it turns loose JSON maps
     * into models in toModels.
     */
    private val gson = Gson()
    /**
     * SimpleDateFormat is not thread-safe. uploadOfflineData therefore formats under
     * synchronized(dateFormat), because several coroutines on Dispatchers.IO can reach it at once.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Dispatchers.IO suits the blocking network and storage calls. SupervisorJob means a failing
     * launch cancels neither its siblings nor the scope. cancelSync cancels only the children,
     * while destroy cancels the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 同步状态流
    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    /**
     * The state starts as Idle. syncAll moves it through Syncing at 0, 10, 30, 50, 60, 70, 80 and
     * 90, then to Success, Error or Offline, and cancelSync sets it back to Idle. The pendingCount
     * in Error and Offline is pendingQueue.size, which also counts FAILED tasks.
     */
    val syncState: StateFlow<SyncState> = _syncState
    
    // 待同步队列
    private val pendingQueue = ConcurrentHashMap<String, SyncTask>()
    
    // 各任务的重试次数
    private val retryCountMap = ConcurrentHashMap<String, Int>()
    /**
     * A task gets at most three attempts per load of the queue. The first failure sets retryCount
     * to 1 and waits 2000 ms. The second sets it to 2 and waits 4000 ms. The third sets it to 3
     * and marks the task FAILED.
     */
    private val maxRetryCount = 3
    
    // 同步间隔（毫秒）
    private val syncInterval = 60000L

    /**
     * This runs once, inside getInstance, before the instance is published. A missing key or
     * unreadable JSON leaves the queue empty rather than throwing.
     */
    init {
        // 启动时读回上次未传完的任务（重新计重试次数），网络可用即上传
        context.getSharedPreferences("sync_queue", Context.MODE_PRIVATE).getString("pending_tasks", null)?.let { json ->
            runCatching { gson.fromJson(json, Array<SyncTask>::class.java) }.getOrNull()?.forEach {
                // putIfAbsent keeps the first task seen for each id. The copy resets status and
                // retryCount, so tasks saved as SYNCING or FAILED get three fresh attempts. Each
                // copy is also a new object, and processQueue locks on that object.
                pendingQueue.putIfAbsent(it.id, it.copy(status = SyncTaskStatus.PENDING, retryCount = 0))
            }
        }
        // Network is checked once here. If it is down, restored tasks wait until addToOfflineQueue
        // finds a network, or until syncAll or incrementalSync drains the queue through
        // uploadOfflineData.
        if (pendingQueue.isNotEmpty()) scope.launch { if (networkClient.isNetworkAvailable()) processQueue() }
    }
    
    /**
     * 执行完整的数据同步
     */
    fun syncAll(callback: SyncCallback) {
        // The call returns at once, and the steps run on the IO scope, so the callback runs on a
        // background thread. Each download returns a Result instead of throwing. A failed download
        // therefore does not stop later steps, and uploads still run. Afterwards getOrThrow
        // rethrows the first failure in list order, which skips the lastSyncTime update and lands
        // in the Error branch.
        scope.launch {
            try {
                _syncState.value = SyncState.Syncing(0, 100, "开始同步...")
                
                // 1. 检查网络状态
                if (!networkClient.isNetworkAvailable()) {
                    // When offline, nothing is downloaded or uploaded. The Offline state carries
                    // the current queue size for display.
                    _syncState.value = SyncState.Offline(pendingQueue.size)
                    callback.onError("网络不可用，请检查网络连接")
                    return@launch
                }
                
                // 2. 同步商品数据
                _syncState.value = SyncState.Syncing(10, 100, "同步商品...")
                // Each download reads lastSyncTime on its own. They all see the same value,
                // because syncAll only advances it after every step has finished.
                val productsResult = syncProducts()
                
                // 3. 同步会员数据
                _syncState.value = SyncState.Syncing(30, 100, "同步会员...")
                val membersResult = syncMembers()
                
                // 4. 同步优惠券数据
                _syncState.value = SyncState.Syncing(50, 100, "同步优惠券...")
                val couponsResult = syncCoupons()
                
                // 5. 同步促销数据
                _syncState.value = SyncState.Syncing(60, 100, "同步促销...")
                val promotionsResult = syncPromotions()
                
                // 6. 同步打印模板
                _syncState.value = SyncState.Syncing(70, 100, "同步模板...")
                val templatesResult = syncTemplates()
                
                // 7. 上传离线数据
                _syncState.value = SyncState.Syncing(80, 100, "上传离线数据...")
                // This uploads pending orders and then awaits processQueue. Any backoff delays
                // inside it lengthen syncAll, and the 80% progress state stays up meanwhile.
                uploadOfflineData()
                
                // 8. 处理冲突
                _syncState.value = SyncState.Syncing(90, 100, "处理数据冲突...")
                handleConflicts()

                // A failed download keeps the last sync time, so its changes are fetched again
                listOf(productsResult, membersResult, couponsResult, promotionsResult, templatesResult).forEach { it.getOrThrow() }
                
                // 9. 更新同步时间
                networkClient.lastSyncTime = System.currentTimeMillis()
                
                _syncState.value = SyncState.Success
                callback.onSuccess()
                
            } catch (e: Exception) {
                Log.e(TAG, "同步失败", e)
                // The same message goes to both the state and the callback, with a fixed fallback
                // when the exception has no message.
                _syncState.value = SyncState.Error(e.message ?: "同步失败", pendingQueue.size)
                callback.onError(e.message ?: "同步失败")
            }
        }
    }
    
    /**
     * 增量同步 - 只同步变更的数据
     */
    suspend fun incrementalSync(): SyncResult = withContext(Dispatchers.IO) {
        // All three downloads use the same since-time. This method never advances lastSyncTime, so
        // repeated calls fetch the same window until a syncAll succeeds. The downloads return
        // SyncResult rather than throwing, so their failures show up only in failCount, adding 1
        // per failed download. The coupon result is fetched and saved but left out of the totals.
        var successCount = 0
        var failCount = 0
        var conflictCount = 0
        
        try {
            val lastSyncTime = networkClient.lastSyncTime
            
            // 增量同步商品
            val productResult = downloadChangedProducts(lastSyncTime)
            // syncedCount is the number of products parsed and merged, not the number that
            // differed from the local copies.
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
            // uploadResult counts posted orders only. The outcome of the queued tasks is not added
            // here.
            successCount += uploadResult.syncedCount
            failCount += uploadResult.failedCount
            
            // The arguments are positional, so conflictCount, which stays 0, fills the
            // skippedCount slot of SyncResult.
            SyncResult(true, successCount, failCount, conflictCount, "")
            
        } catch (e: Exception) {
            Log.e(TAG, "增量同步失败", e)
            // Only an exception thrown outside the download helpers reaches here. The result then
            // carries zero counts and the exception message.
            SyncResult(false, 0, 0, 0, e.message ?: "增量同步失败")
        }
    }

    /**
     * 添加到待同步队列
     */
    fun addToOfflineQueue(task: SyncTask) {
        // A task whose id is already queued replaces that entry. The queue is written to storage
        // before any upload is tried, so the task survives if the process dies. The drain launched
        // here may run alongside other drains; the claim step in processQueue keeps each task in a
        // single upload.
        pendingQueue[task.id] = task
        savePendingQueue()
        // 如果网络可用，立即尝试同步
        if (networkClient.isNetworkAvailable()) {
            scope.launch { processQueue() }
        }
    }

    /**
     * 入队订单数据
     */
    fun queueOrder(order: Order) {
        // Each call builds a new random id. Queueing the same order twice therefore produces two
        // separate tasks. The whole order travels as a JSON string next to its id and number.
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
        // SyncTask.data is Map<String, Any>, which takes no null values, so a missing points
        // record is stored as an empty string.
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
        // The record is queued as its id plus its full JSON under recordData.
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
        // The key layout matches queuePointsRecord; only the task type tells the two record kinds
        // apart.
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
        // The distribution and the member coupon go into one task, so they are uploaded, retried
        // and failed together.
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
     * 入队优惠券核销
     */
    fun queueCouponRedeem(redemption: CouponRedemption) {
        // The redemption is queued as one JSON string under the key redeemData.
        addToOfflineQueue(SyncTask(type = SyncTaskType.UPLOAD_COUPON_REDEEM, data = mapOf("redeemData" to gson.toJson(redemption))))
    }

    /**
     * 处理待同步队列
     */
    private suspend fun processQueue(): Unit = withContext(Dispatchers.IO) {
        // This is a snapshot, oldest first. Tasks added after it, and failed tasks set back to
        // PENDING, are taken by the next round below.
        val tasks = pendingQueue.values.filter { it.status == SyncTaskStatus.PENDING }.sortedBy { it.createdAt }
        // Tasks run one at a time in createdAt order. A backoff delay for one task holds up every
        // task after it in the same round.
        for (task in tasks) {
            // 任务状态可能在处理期间已改变，只处理仍待同步的任务
            val claimed = synchronized(task) {
                // Locking on the task object makes the check and the change to SYNCING one atomic
                // step against other drains running at the same time. For example, the init drain
                // and an addToOfflineQueue drain may both hold task A in their snapshots: the
                // first sets SYNCING, and the second sees that and skips.
                task.status == SyncTaskStatus.PENDING && run { task.status = SyncTaskStatus.SYNCING; true }
            }
            if (!claimed) {
                continue
            }
            // The queue is saved with this task marked SYNCING. If the process dies mid-upload,
            // init resets it to PENDING on the next start.
            savePendingQueue()

            // Only the six UPLOAD_ types have a branch. A DOWNLOAD_ task falls to else and fails
            // every attempt until it reaches FAILED.
            val result = when (task.type) {
                SyncTaskType.UPLOAD_ORDER -> uploadOrderTask(task)
                SyncTaskType.UPLOAD_MEMBER -> uploadMemberTask(task)
                SyncTaskType.UPLOAD_POINTS_RECORD -> uploadPointsRecordTask(task)
                // These task classes take the task and this manager and are called through invoke,
                // giving a Result<Unit> like the two wrapper methods below.
                SyncTaskType.UPLOAD_BALANCE_RECORD -> UploadBalanceRecordTask(task, this@EnhancedSyncManager)()
                SyncTaskType.UPLOAD_COUPON_ISSUE -> UploadCouponIssueTask(task, this@EnhancedSyncManager)()
                SyncTaskType.UPLOAD_COUPON_REDEEM -> UploadCouponRedeemTask(task, this@EnhancedSyncManager)()
                else -> Result.failure(Exception("未知任务类型"))
            }

            // A successful task is removed from the map rather than kept with SUCCESS status.
            // pendingQueue.size therefore counts only unfinished and FAILED tasks.
            if (result.isSuccess) {
                // 成功后移除队列
                pendingQueue.remove(task.id)
                retryCountMap.remove(task.id)
            } else {
                // 失败重试
                task.retryCount++
                task.lastError = result.exceptionOrNull()?.message
                // FAILED tasks stay in pendingQueue, but the PENDING filter means no later pass
                // of this run picks them up again; the next start queues them again.
                if (task.retryCount >= maxRetryCount) {
                    // FAILED is final for this load of the queue, because every pass selects only
                    // PENDING tasks.
                    task.status = SyncTaskStatus.FAILED
                    Log.w("EnhancedSyncManager", "任务 ${task.id} 重试次数已达上限: ${task.retryCount}")
                } else {
                    // The backoff is (1 shl retryCount) seconds, which gives 2 s and then 4 s. The
                    // 30000 ms cap would only matter from retryCount 5, which maxRetryCount 3
                    // never reaches. Callers that await processQueue, such as uploadOfflineData
                    // and so syncAll, wait through these delays.
                    task.status = SyncTaskStatus.PENDING
                    // 指数退避重试
                    delay(((1 shl task.retryCount) * 1000L).coerceAtMost(30000L))
                }
            }
            // Saving after each outcome keeps the stored queue current. The next round is a
            // recursive call, so a task that fails three times is seen in up to three rounds.
            savePendingQueue()
        }
        // Rounds repeat until every task has succeeded or reached FAILED.
        if (pendingQueue.values.any { it.status == SyncTaskStatus.PENDING }) processQueue()
    }

    /**
     * 上传订单任务
     */
    private suspend fun uploadOrderTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        // This runs the order task on IO by calling the object created for this task.
        UploadOrderTask(task, this@EnhancedSyncManager)()
    }

    /**
     * 上传会员任务
     */
    private suspend fun uploadMemberTask(task: SyncTask): Result<Unit> = withContext(Dispatchers.IO) {
        // This has the same shape as uploadOrderTask, with the member task class.
        UploadMemberTask(task, this@EnhancedSyncManager)()
    }

    /**
     * This fetches products changed since lastSyncTime and merges them into the local catalogue by
     * id. A non-success response or a thrown exception becomes a failed Result, and syncAll later
     * rethrows it.
     */
    private suspend fun syncProducts(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSyncTime = networkClient.lastSyncTime
            val result = networkClient.get("/api/sync/products?since=$lastSyncTime")
            if (result.success) {
                val productList = try {
                    // 兼容多种返回结构：
                    // 1) data 直接是 List
                    // 2) data 是 { list: [...] }
                    // 3) data 是 JSON 字符串
                    var dataObj: Any? = result.data
                    if (dataObj is String) {
                        // Gson parsing into Any yields plain maps, lists, strings and Doubles, so
                        // numeric fields arrive as Double until toModels converts each element.
                        dataObj = if (dataObj.isNullOrBlank()) null else gson.fromJson(dataObj, Any::class.java)
                    }
                    var current: Any? = dataObj
                    var unwrapCount = 0
                    // Keys are tried in a fixed order. For {"data":{"list":[p1,p2]}}, step 1 takes
                    // data, which is a map, and step 2 takes list, which is a List, so two
                    // products follow. A map that has both data and list follows data. If data is
                    // a scalar such as true, current becomes that scalar and the result is empty.
                    while (unwrapCount < 3 && current is Map<*, *>) {
                        val next = current["data"] ?: current["list"] ?: current["members"] ?: current["promotions"] ?: current["coupons"] ?: current["rows"]
                        if (next == null) break
                        current = next
                        unwrapCount++
                    }

                    when (current) {
                        is List<*> -> current.toModels<Product>()
                        is Map<*, *> -> {
                            // This branch only yields a list when three unwraps still left a map,
                            // as in {data:{data:{data:{rows:[...]}}}}. When the loop stopped
                            // because no key matched, these lookups are all null as well.
                            val list = current["list"] ?: current["members"] ?: current["promotions"] ?: current["coupons"] ?: current["rows"] ?: current["data"]
                            when (list) {
                                is List<*> -> list.toModels<Product>()
                                else -> emptyList()
                            }
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    // A parse failure saves nothing and reports success with a count of 0.
                    emptyList<Product>()
                }
                // Changed products replace their local copies by id; the rest of the catalogue stays.
                val incomingIds = productList.map { it.id }.toHashSet()
                // This runs even for an empty list, which simply writes the local catalogue back
                // unchanged. Incoming products come first, followed by the local ones whose ids
                // were not received.
                localRepository.saveProducts(productList + localRepository.getProducts().filter { it.id !in incomingIds })
                // The count covers the elements read as products; other elements are dropped.
                Result.success(productList.size)
            } else {
                // syncAll turns this failed Result into its Error state once every step has run.
                Result.failure(Exception(result.error ?: "同步商品失败"))
            }
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步商品异常", e)
            Result.failure(e)
        }
    }

    /**
     * This uses the same changes endpoint as downloadChangedMembers, but returns a Result for
     * syncAll and skips the write when nothing arrives.
     */
    private suspend fun syncMembers(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSync = networkClient.lastSyncTime
            val response = networkClient.get("/api/sync/members/changes?since=$lastSync")

            if (!response.success) {
                return@withContext Result.failure(Exception(response.error ?: "同步会员失败"))
            }

            val incoming = try {
                val body = response.data
                val jsonElement = when (body) {
                    is String -> if (body.isNotBlank()) gson.fromJson(body, Any::class.java) else null
                    else -> body
                }
                var cur = jsonElement
                // return@repeat ends only the current iteration. Once no key matches, the map
                // stays the same and every later iteration returns too, so the effect equals
                // breaking out of the loop.
                repeat(3) {
                    if (cur is Map<*, *>) {
                        val nxt = cur["data"]
                            ?: cur["list"]
                            ?: cur["members"]
                            ?: cur["promotions"]
                            ?: cur["coupons"]
                            ?: cur["rows"]
                        if (nxt != null) cur = nxt else return@repeat
                    }
                }
                when (cur) {
                    is List<*> -> cur.toModels(serverRecords::parseMember)
                    is Map<*, *> -> {
                        // This is the same fallback as in syncProducts: it only finds a list when
                        // three levels of wrapping still left a map.
                        val listField = cur["list"] ?: cur["members"] ?: cur["promotions"] ?: cur["coupons"] ?: cur["rows"] ?: cur["data"]
                        (listField as? List<*>)?.toModels(serverRecords::parseMember) ?: emptyList()
                    }
                    else -> emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析数据文件列表失败", e)
                emptyList()
            }

            // 本次无增量时不写入空列表，避免覆盖本地会员数据。
            if (incoming.isEmpty()) {
                // An empty parse result and a genuinely empty change set look the same here. Both
                // return success with 0 and leave the member store untouched; the local count is
                // only logged.
                val existing = localRepository.getMembers()
                Log.i(TAG, "会员同步：本次无增量（或解析为空），保留本地会员 ${existing.size} 条")
                return@withContext Result.success(0)
            }

            // Incoming members replace local ones by id. For example, local ids {1,2,3} and
            // incoming ids {2,4} save as [2 from the server, 4, 1, 3].
            val existing = localRepository.getMembers()
            val incomingIds = incoming.map { it.id }.toHashSet()
            val kept = existing.filter { it.id !in incomingIds }
            localRepository.saveMembers(incoming + kept)
            Result.success(incoming.size)

        } catch (e: Exception) {
            Log.e(TAG, "同步会员异常（保留本地会员库）", e)
            Result.failure(e)
        }
    }

    /**
     * Unlike syncMembers and syncPromotions, this writes even when the list is empty; the local
     * templates are then saved back unchanged. Elements that are maps are read through the parser
     * from SyncManager.
     */
    private suspend fun syncCoupons(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSyncTime = networkClient.lastSyncTime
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
                while (steps < 3 && root is Map<*, *>) {
                    // break sits inside the elvis chain, so when no key matches the loop exits
                    // before root is reassigned.
                    val inner = root["data"] ?: root["list"] ?: root["members"] ?: root["promotions"]
                        ?: root["coupons"] ?: root["rows"] ?: break
                    root = inner
                    steps++
                }

                when (root) {
                    is List<*> -> root.toModels(serverRecords::parseCoupon)
                    is Map<*, *> -> {
                        // 兜底：对象里仍可能直接装 list 字段
                        val candidate = root["list"] ?: root["members"] ?: root["promotions"] ?: root["coupons"] ?: root["rows"] ?: root["data"]
                        (candidate as? List<*>)?.toModels(serverRecords::parseCoupon) ?: emptyList()
                    }
                    else -> emptyList()
                }
            } catch (e: Exception) {
                Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                emptyList()
            }

            // The list holds the templates changed since the last sync: they replace their local
            // copies by id and the other local templates stay.
            val incomingIds = list.map { it.id }.toHashSet()
            // Received templates replace local ones with the same id. Local templates the server
            // did not send stay in the list that is saved.
            localRepository.saveCouponTemplates(list + localRepository.getCouponTemplates().filter { it.id !in incomingIds })
            Result.success(list.size)
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步优惠券异常", e)
            Result.failure(e)
        }
    }

    /**
     * A successful response with no readable promotions leaves local promotions untouched. Only a
     * non-success response or an exception gives a failed Result.
     */
    private suspend fun syncPromotions(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val lastSyncTime = networkClient.lastSyncTime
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
                        val inner = root["data"] ?: root["list"] ?: root["members"] ?: root["promotions"]
                            ?: root["coupons"] ?: root["rows"] ?: break
                        root = inner
                        steps++
                    }
                    when (root) {
                        is List<*> -> root.toModels(serverRecords::parsePromotion)
                        is Map<*, *> -> {
                            val candidate = root["list"] ?: root["members"] ?: root["promotions"] ?: root["coupons"] ?: root["rows"] ?: root["data"]
                            (candidate as? List<*>)?.toModels(serverRecords::parsePromotion) ?: emptyList()
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    emptyList()
                }

                // 2) 按 id 覆盖本地同一活动，其余本地活动保留
                if (list.isNotEmpty()) {
                    // The merge keeps incoming promotions first, followed by local promotions
                    // whose ids were not received.
                    val incomingIds = list.map { it.id }.toHashSet()
                    localRepository.savePromotions(list + localRepository.getPromotions().filter { it.id !in incomingIds })
                } else {
                    // 无数据时不清空本地数据，避免“无故丢失”
                    val keep = localRepository.getPromotions()
                    Log.i("EnhancedSyncManager", "促销同步：本次无数据，保留本地促销 ${keep.size} 条")
                }

                // The count is the number of parsed promotions, so 0 here also covers the case
                // where nothing was saved.
                Result.success(list.size)
            } else {
                Result.failure(Exception(response.error ?: "同步促销失败"))
            }
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步促销异常", e)
            Result.failure(e)
        }
    }


    /**
     * Fetches receipt and label templates, stores them in the local repository
     * and returns the number of templates saved.
     */
    private suspend fun syncTemplates(): Result<Int> = withContext(Dispatchers.IO) {
        // There is no since parameter, so every call fetches the full template lists. Each list is
        // saved as fetched, not merged with local templates, so a reply that parses to nothing
        // passes an empty list to the repository. A non-success response skips that kind, and the
        // call still returns success with the other kind's count.
        try {
            var count = 0

            val receiptResponse = networkClient.get("/api/sync/receipt-templates")
            if (receiptResponse.success) {
                val templates = try {
                    var currentData = when (val data = receiptResponse.data) {
                        is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                        else -> data
                    }
                    // Unwrap up to three levels of nested container objects
                    var depth = 0
                    while (depth < 3 && currentData is Map<*, *>) {
                        // The cast to Map<String, Any?> is unchecked. Gson-parsed maps use String
                        // keys, so the lookups below match.
                        val map = currentData as Map<String, Any?>
                        currentData = map["data"] ?: map["list"] ?: map["members"]
                            ?: map["promotions"] ?: map["coupons"] ?: map["rows"] ?: break
                        depth++
                    }
                    when (currentData) {
                        is List<*> -> currentData.toModels<ReceiptTemplate>()
                        is Map<*, *> -> {
                            val map = currentData as Map<String, Any?>
                            (map["list"] ?: map["members"] ?: map["promotions"]
                                ?: map["coupons"] ?: map["rows"] ?: map["data"])
                                .let { (it as? List<*>)?.toModels<ReceiptTemplate>() ?: emptyList() }
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    emptyList<ReceiptTemplate>()
                }
                // The fetched receipt templates go to the repository as a whole list; nothing from
                // the existing local templates is kept alongside them.
                localRepository.saveReceiptTemplates(templates)
                count += templates.size
            }

            // The label request is made whatever happened to the receipt request.
            val labelResponse = networkClient.get("/api/sync/label-templates")
            if (labelResponse.success) {
                val templates = try {
                    var currentData = when (val data = labelResponse.data) {
                        is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                        else -> data
                    }
                    // Unwrap up to three levels of nested container objects
                    var depth = 0
                    while (depth < 3 && currentData is Map<*, *>) {
                        val map = currentData as Map<String, Any?>
                        currentData = map["data"] ?: map["list"] ?: map["members"]
                            ?: map["promotions"] ?: map["coupons"] ?: map["rows"] ?: break
                        depth++
                    }
                    when (currentData) {
                        is List<*> -> currentData.toModels<LabelTemplate>()
                        is Map<*, *> -> {
                            val map = currentData as Map<String, Any?>
                            (map["list"] ?: map["members"] ?: map["promotions"]
                                ?: map["coupons"] ?: map["rows"] ?: map["data"])
                                .let { (it as? List<*>)?.toModels<LabelTemplate>() ?: emptyList() }
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    emptyList<LabelTemplate>()
                }
                localRepository.saveLabelTemplates(templates)
                count += templates.size
            }

            // The result is the sum of both kinds. For example, 3 receipt templates and 2 label
            // templates give 5.
            Result.success(count)
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步模板异常", e)
            Result.failure(e)
        }
    }

    // ==================== 下载变更数据 ====================

    /**
     * 下载变更的商品
     */
    private suspend fun downloadChangedProducts(lastSyncTime: Long): SyncResult {
        // This works like syncProducts but calls the changes endpoint, writes only when something
        // arrives, and reports failure through SyncResult with failedCount 1 instead of throwing.
        return withContext(Dispatchers.IO) {
            try {
                val since = lastSyncTime

                val response = networkClient.get("/api/sync/products/changes?since=$since")

                if (response.success) {
                    val data = response.data
                    val productsData: List<Product> = try {
                        var current: Any? = data
                        if (current is String) {
                            current = if (current.isNotBlank()) gson.fromJson(current, Any::class.java) else null
                        }
                        // 逐层解开包装字段，最多三层
                        var depth = 0
                        while (depth < 3 && current is Map<*, *>) {
                            val nested = current["data"] ?: current["list"] ?: current["members"]
                                ?: current["promotions"] ?: current["coupons"] ?: current["rows"]
                                ?: break
                            current = nested
                            depth++
                        }
                        // Elements that can't be read as products are dropped without any error.
                        when (current) {
                            is List<*> -> current.toModels<Product>()
                            is Map<*, *> -> {
                                val inner = (current["list"] ?: current["members"] ?: current["promotions"]
                                    ?: current["coupons"] ?: current["rows"] ?: current["data"]) as? List<*>
                                inner?.toModels<Product>() ?: emptyList()
                            }
                            else -> emptyList()
                        }
                    } catch (e: Exception) {
                        // A parse failure is only logged; nothing is saved, and the call reports
                        // success with a count of 0.
                        Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                        emptyList()
                    }

                    // 保存到本地
                    if (productsData.isNotEmpty()) {
                        // Incoming products replace local ones by id, and local products that were
                        // not received are kept.
                        val incomingIds = productsData.map { it.id }.toHashSet()
                        localRepository.saveProducts(productsData + localRepository.getProducts().filter { it.id !in incomingIds })
                    }

                    // syncedCount is the number of products parsed from the response, which
                    // incrementalSync adds to its success total.
                    SyncResult(
                        success = true,
                        syncedCount = productsData.size
                    )
                } else {
                    SyncResult(
                        success = false,
                        failedCount = 1,
                        message = response.error ?: "下载变更商品失败"
                    )
                }
            } catch (e: Exception) {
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
        // This is the SyncResult form of syncMembers, which incrementalSync uses. It reads
        // elements through the same member parser.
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
                        // Same unwrapping as for products, but elements are read as members.
                        while (depth < 3 && current is Map<*, *>) {
                            val nested = current["data"] ?: current["list"] ?: current["members"]
                                ?: current["promotions"] ?: current["coupons"] ?: current["rows"]
                                ?: break
                            current = nested
                            depth++
                        }
                        when (current) {
                            is List<*> -> current.toModels(serverRecords::parseMember)
                            is Map<*, *> -> {
                                val inner = (current["list"] ?: current["members"] ?: current["promotions"]
                                    ?: current["coupons"] ?: current["rows"] ?: current["data"]) as? List<*>
                                inner?.toModels(serverRecords::parseMember) ?: emptyList()
                            }
                            else -> emptyList()
                        }
                    } catch (e: Exception) {
                        Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                        emptyList()
                    }

                    // 保存到本地
                    if (membersData.isNotEmpty()) {
                        val incomingIds = membersData.map { it.id }.toHashSet()
                        // The merge by id follows the products case: incoming members first, then
                        // local members with other ids.
                        localRepository.saveMembers(membersData + localRepository.getMembers().filter { it.id !in incomingIds })
                    }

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
    
    /**
     * parseJsonList<Map<*, *>> keeps only elements that are maps. Each of those then goes through
     * the coupon parser, so any other element is dropped before parsing.
     */
    private suspend fun downloadChangedCoupons(lastSyncTime: Long): SyncResult = withContext(Dispatchers.IO) {
        try {
            val response = networkClient.get(
                "/api/sync/coupons/changes?since=$lastSyncTime"
            )

            if (response.success) {
                val coupons = parseJsonList<Map<*, *>>(response.data).toModels(serverRecords::parseCoupon)

                if (coupons.isNotEmpty()) {
                    val incomingIds = coupons.map { it.id }.toHashSet()
                    // A reply with no coupons writes nothing. Otherwise received templates replace
                    // local ones by id.
                    localRepository.saveCouponTemplates(coupons + localRepository.getCouponTemplates().filter { it.id !in incomingIds })
                }

                SyncResult(
                    success = true,
                    syncedCount = coupons.size
                )
            } else {
                SyncResult(
                    success = false,
                    failedCount = 1,
                    message = response.error ?: "下载变更优惠券失败"
                )
            }
        } catch (e: Exception) {
            SyncResult(
                success = false,
                failedCount = 1,
                message = e.message ?: "下载变更优惠券异常"
            )
        }
    }
    
    /**
     * 上传离线数据
     */
    private suspend fun uploadOfflineData(): SyncResult = withContext(Dispatchers.IO) {
        // Orders come from the repository's pending list, not from the task queue, and are posted
        // one by one. An order's status changes only after a successful post, so a failed order
        // stays pending and is posted again on the next call.
        var processedCount = 0
        var errorCount = 0
        
        // 上传待同步订单
        val pendingOrders = localRepository.getPendingOrders()
        for (order in pendingOrders) {
            try {
                // Only these five fields are sent. totalAmount takes the order's finalAmount, and
                // createdAt is formatted with the device's default locale.
                val orderData = mapOf(
                    "orderNo" to order.orderNo,
                    "branchId" to order.branchId,
                    "cashierId" to order.cashierId,
                    "totalAmount" to order.finalAmount,
                    "createdAt" to synchronized(dateFormat) { dateFormat.format(Date(order.createdAt)) }
                )
                
                val response = networkClient.post("/api/orders", orderData)
                
                if (response.success) {
                    localRepository.updateOrderSyncStatus(order.id, SyncStatus.SYNCED)
                    processedCount++
                } else {
                    // A non-success response counts as an error but is not logged, unlike a thrown
                    // exception.
                    errorCount++
                }
            } catch (e: Exception) {
                errorCount++
                Log.e(TAG, "上传订单 ${order.orderNo} 失败", e)
            }
        }
        
        // 上传同步队列
        processQueue()
        
        // The counts cover orders only. skippedCount is the queue size after draining, which
        // includes FAILED tasks.
        SyncResult(errorCount == 0, processedCount, errorCount, pendingQueue.size)
    }
    
    /**
     * 处理冲突
     */
    private suspend fun handleConflicts() = withContext(Dispatchers.IO) {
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

    // Elements already of type T are kept; generic maps from JSON are converted to T, by default
    // field by field, or by SyncManager's parser for records sent in snake_case (members, coupons,
    // promotions)
    private inline fun <reified T> List<*>.toModels(
        parse: (Any?) -> T? = { runCatching { gson.fromJson(gson.toJsonTree(it), T::class.java) }.getOrNull() }
    ): List<T> = mapNotNull { (it as? T) ?: parse(it) }

    /**
     * This is a getter, so each access fetches the SyncManager singleton again instead of caching
     * it.
     */
    private val serverRecords get() = SyncManager.getInstance(context)
    
    // Unwraps up to three levels of "data"/"list"/... wrappers before reading the list
    private inline fun <reified T> parseJsonList(data: Any?): List<T> {
        // The unwrapping matches the sync methods. Elements are filtered by type, not converted,
        // so only elements that are already T survive. Any exception gives an empty list.
        return try {
            val parsed = when (data) {
                is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                else -> data
            }
            var current: Any? = parsed
            var depth = 0
            while (depth < 3 && current is Map<*, *>) {
                val map = current as Map<*, *>
                current = map["data"] ?: map["list"] ?: map["members"] ?: map["promotions"] ?: map["coupons"] ?: map["rows"] ?: break
                depth++
            }
            when (current) {
                is List<*> -> current.filterIsInstance<T>()
                is Map<*, *> -> {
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
    
    /**
     * The whole map is written, including tasks that are SYNCING or FAILED. apply updates the
     * in-memory preferences at once and writes to disk later. Several drains can call this
     * concurrently; each write holds a full snapshot, and the last one wins.
     */
    private fun savePendingQueue() {
        val json = gson.toJson(ArrayList(pendingQueue.values))
        context.getSharedPreferences("sync_queue", Context.MODE_PRIVATE)
            .edit()
            .putString("pending_tasks", json)
            .apply()
    }
    
    /**
     * 获取待同步数量
     */
    suspend fun getPendingSyncCount(): Int {
        // FAILED tasks stay in pendingQueue, so they are counted here. The total adds orders still
        // pending in the repository.
        val queueCount = pendingQueue.size
        val ordersCount = localRepository.getPendingOrders().size
        return queueCount + ordersCount
    }
    // 同步状态
    sealed class SyncState {
        /**
         * This is the initial state, and cancelSync sets it again.
         */
        data object Idle : SyncState()
        /**
         * syncAll always passes 100 as total, so progress reads directly as a percentage.
         */
        data class Syncing(val progress: Int, val total: Int, val message: String) : SyncState()
        data object Success : SyncState()
        /**
         * pendingCount holds the queue size at the moment of failure.
         */
        data class Error(val message: String, val pendingCount: Int) : SyncState()
        /**
         * syncAll passes the queue size here when it finds no network at the start.
         */
        data class Offline(val pendingCount: Int = 0) : SyncState()
    }
    
    
    /**
     * Get sync status text
     */
    fun getSyncStatusText(): String {
        // when over the sealed class is exhaustive, so a new SyncState subtype will not compile
        // until this text handles it.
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
        // Only the children are cancelled, so the scope stays usable for later launches. A task
        // claimed as SYNCING when its drain is cancelled stays SYNCING in memory, so later drains
        // in this process skip it until init reloads the queue.
        scope.coroutineContext.cancelChildren()
        _syncState.value = SyncState.Idle
    }
    
    /**
     * Destroy manager
     */
    fun destroy() {
        // scope.cancel ends the scope itself, so later launches from this instance run no work.
        // addToOfflineQueue still stores and persists tasks.
        cancelSync()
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
        /**
         * Only the six UPLOAD_ types have a branch in processQueue; the DOWNLOAD_ values have
         * none.
         */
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
        /**
         * processQueue sets PENDING, SYNCING and FAILED. A successful task is removed from the map
         * rather than set to SUCCESS, and init resets every restored task to PENDING.
         */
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
        /**
         * NONE is the default resolution of a ConflictInfo.
         */
        NONE,           // 无
        USE_LOCAL,      // 使用本地数据
        USE_SERVER,     // 使用服务器数据
        MERGE,          // 合并数据
        ASK_USER        // 询问用户
    }
}
