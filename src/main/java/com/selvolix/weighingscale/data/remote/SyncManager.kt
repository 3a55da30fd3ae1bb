/*
 * Pulls products, members, promotions, coupon templates and print templates from the server
 * through NetworkClient, turns loosely shaped JSON into model objects, and writes them into
 * OfflineRepository; it also pushes pending offline orders back up. syncAll runs the steps in a
 * fixed order and reports through SyncCallback. It advances lastSyncTime only when every step
 * succeeded, and the member, promotion and coupon steps read that same value as their "since"
 * parameter, so one run's outcome decides what the next run asks for. Members, promotions and
 * coupon templates are merged with local rows by id, and an empty or unparsable response leaves
 * local data as it was. Batch upload and single-order submission share buildOrderPayload, and a
 * failed single submission stores the order locally.
 */
package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.AutoIssueRule
import com.selvolix.weighingscale.data.model.AutoIssueTrigger
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberLevel
import com.selvolix.weighingscale.data.model.MemberStatus
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderItem
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.PromotionStatus
import com.selvolix.weighingscale.data.model.PromotionType
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * 数据同步管理器
 * 统一管理数据同步逻辑
 */
class SyncManager(private val context: Context) {

    /**
     * One shared instance per process, created lazily by getInstance.
     */
    companion object {
        private const val TAG = "SyncManager"
        
        /**
         * Volatile so that the instance written inside the synchronized block is visible to
         * threads taking the unlocked fast path.
         */
        @Volatile
        private var instance: SyncManager? = null

        /**
         * Double-checked locking: the first caller's context creates the instance, and the context
         * passed on later calls is ignored.
         */
        fun getInstance(context: Context): SyncManager {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold on to an
                // Activity.
                instance ?: SyncManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Its lastSyncTime is both read by the incremental sync calls and written by syncAll after a
     * full success.
     */
    private val networkClient = NetworkClient.getInstance(context)
    private val localRepository = OfflineRepository.getInstance(context)
    private val gson = Gson()
    /**
     * Uses the default locale and time zone. It is only a template: buildOrderPayload clones it on
     * each call instead of sharing this instance across IO threads.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * 同步回调接口
     */
    interface SyncCallback {
        // Called with a step number out of a total of 8. syncAll emits steps 1 to 7.
        fun onStart()
        fun onProgress(current: Int, total: Int, message: String)
        fun onSuccess()
        fun onError(message: String)
    }

    /**
     * 执行完整同步
     */
    suspend fun syncAll(callback: SyncCallback) {
        // onStart comes first even when the network check below fails at once, so the caller
        // always sees a start before onError or onSuccess.
        callback.onStart()

        try {
            // Checked once up front. A connection that drops later shows up as failed step Results
            // instead.
            if (!networkClient.isNetworkAvailable()) {
                callback.onError("网络连接失败，请检查网络设置")
                return
            }

            // 1. 同步商品数据
            callback.onProgress(1, 8, "同步商品数据...")
            // Each step's Result is checked once all steps have run. A failing step logs and
            // returns a failure, and the remaining steps still run.
            val productsResult = syncProducts()

            // 2. 同步会员数据
            callback.onProgress(2, 8, "同步会员数据...")
            val membersResult = syncMembers()

            // 3. 同步促销数据
            callback.onProgress(3, 8, "同步促销数据...")
            val promotionsResult = syncPromotions()

            // 4. 同步优惠券模板
            callback.onProgress(4, 8, "同步优惠券...")
            val couponsResult = syncCoupons()

            // 5. 同步模板数据
            callback.onProgress(5, 8, "同步打印模板...")
            val templatesResult = syncTemplates()

            // 6. 上传离线订单
            callback.onProgress(6, 8, "上传离线订单...")
            val ordersResult = uploadOfflineOrders()

            // Picks the first failure in step order, so if both members and orders failed, the
            // caller sees only the members error text; the other failures appear only in the log.
            val failedResult = listOf(productsResult, membersResult, promotionsResult, couponsResult, templatesResult, ordersResult)
                .firstOrNull { it.isFailure }
            if (failedResult != null) {
                callback.onError(failedResult.exceptionOrNull()?.message ?: "同步失败")
                return
            }

            // 7. 更新同步时间
            callback.onProgress(7, 8, "完成同步...")
            // Reached only when every step succeeded. After any failure the old timestamp stays,
            // and the next run's incremental requests cover the same window again.
            networkClient.lastSyncTime = System.currentTimeMillis()

            callback.onSuccess()

        } catch (e: Exception) {
            Log.e(TAG, "同步失败", e)
            // Step methods catch their own exceptions and return Results, so this mainly catches
            // exceptions thrown by the callback methods themselves.
            callback.onError(e.message ?: "同步失败")
        }
    }

    /**
     * 同步商品数据
     */
    suspend fun syncProducts(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // Fetches at most 500 entries in one request and does not use lastSyncTime, so
            // products are pulled in full each time.
            val response = networkClient.get("/api/products/hot", mapOf("limit" to 500))
            if (response.success) {
                val products = parseProductList(response.data)
                // 空数据时不覆盖本地商品
                if (products.isEmpty()) return@withContext Result.success(0)
                // No merge with local products is done here, unlike members; what happens to
                // existing rows is decided by saveProducts.
                localRepository.saveProducts(products)
                Result.success(products.size)
            } else {
                Result.failure(Exception(response.error ?: "获取商品失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "同步商品失败", e)
            Result.failure(e)
        }
    }

    /**
     * Only a JSON string or an already-built list is handled. Any other data type, such as an
     * already decoded map, yields an empty list, which syncProducts treats as nothing to save.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseProductList(data: Any?): List<Product> {
        return try {
            when (data) {
                is String -> {
                    // JSON字符串：取 data.list 或 data.rows 中的各项转为 Product
                    val list = gson.fromJson(data, Map::class.java)
                    // The top level must be an object whose "data" is an object. "list" is
                    // preferred over "rows", and anything else gives no products.
                    val products = (list.get("data") as? Map<*, *>)?.let { (it.get("list") as? List<*>) ?: (it.get("rows") as? List<*>) } ?: emptyList()
                    products.mapNotNull { raw ->
                        val item = raw as? Map<*, *> ?: return@mapNotNull null
                        // A missing unit defaults to "件"; the unit also feeds the weighted check
                        // below.
                        val unit = (item.get("unit")?.toString() ?: "件")
                        // A boolean isWeighted takes priority when present, even if it is false.
                        // Otherwise the snake_case number decides, e.g. is_weighted 1.0 → toInt 1
                        // → true. Gson decodes JSON numbers in a Map as Double, which the Number
                        // casts accept.
                        val isWeightedFromBackend = (item.get("isWeighted") as? Boolean) ?: ((item.get("is_weighted") as? Number)?.toInt() == 1)
                        // A missing id gets a fresh random UUID, so the same id-less product
                        // receives a different id on every sync. isWeighted is also forced true
                        // whenever Product.isWeightUnit accepts the unit.
                        Product(
                            id = item.get("id")?.toString() ?: UUID.randomUUID().toString(),
                            barcode = item.get("barcode")?.toString() ?: "",
                            name = item.get("name")?.toString() ?: "",
                            category = item.get("categoryName")?.toString() ?: item.get("category_name")?.toString() ?: item.get("category")?.toString() ?: "",
                            price = (item.get("price") as? Number)?.toDouble() ?: 0.0,
                            stock = (item.get("stock") as? Number)?.toInt() ?: 0,
                            isWeighted = isWeightedFromBackend || Product.isWeightUnit(unit),
                            unit = unit,
                            isStandard = (item.get("isStandard") as? Boolean) ?: ((item.get("is_standard") as? Number)?.toInt() == 1),
                            imageUrl = item.get("image")?.toString() ?: item.get("image_url")?.toString() ?: "",
                            categoryId = item.get("categoryId")?.toString() ?: item.get("category_id")?.toString() ?: ""
                        )
                    }
                }
                is List<*> -> {
                    // 已经是List，保留其中的 Product
                    data.filterIsInstance<Product>()
                }
                else -> emptyList()
            }
        } catch (e: Exception) {
            // Any parse exception gives an empty list, and syncProducts then keeps local products
            // and reports success(0).
            Log.e(TAG, "解析商品数据失败", e)
            emptyList()
        }
    }

    /**
     * 同步会员数据
     *
     * ⚠️ 防呆设计：
     * - 一旦成功获取到服务器数据，就以"合并去重"方式写入本地：本地独有的会员不被覆盖/删除
     * - 任何"空/解析失败/网络失败"都不能清空本地会员库，错误要打日志而不是吞掉，避免"会员丢失"
     */
    suspend fun syncMembers(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // The same since value is sent to both member endpoints below.
            val since = networkClient.lastSyncTime
            // 先尝试增量接口 /api/sync/members/changes，解析为空再回退 /api/sync/members，然后合并
            var response = networkClient.get(
                "/api/sync/members/changes",
                mapOf("since" to since)
            )
            // response.success is not checked here; only whether parsing yields any members
            // decides if the fallback endpoint is tried.
            var members = parseMemberList(response.data)
            if (members.isEmpty()) {
                // 兜底：再请求一次标准接口
                response = networkClient.get(
                    "/api/sync/members",
                    mapOf("since" to since)
                )
                members = parseMemberList(response.data)
            }
            // An empty result counts as success, so syncAll does not report an error when the
            // server simply has no member changes.
            if (members.isEmpty()) {
                // 服务器本次没有返回会员 → 保留本地会员库，不清空
                val localCount = localRepository.getMembers().size
                Log.i(TAG, "会员同步：本次无增量（或解析为空），保留本地会员 $localCount 条")
                return@withContext Result.success(0)
            }
            // 合并写入：以服务器数据为准（相同 id 覆盖），本地独有会员保留不删除
            val local = localRepository.getMembers()
            // Example: local {A, B}, server {B', C} → remoteIds {B, C} → merged [B', C, A]; the
            // return value is the server count 2, not the merged size.
            val remoteIds = members.map { it.id }.toHashSet()
            val merged = members + local.filter { it.id !in remoteIds }
            // The whole merged list is passed in, so local-only members survive only if
            // saveMembers keeps what it receives.
            localRepository.saveMembers(merged)
            Log.i(TAG, "会员同步完成：服务器 ${members.size} 条，合并后本地 ${merged.size} 条")
            Result.success(members.size)
        } catch (e: Exception) {
            Log.e(TAG, "同步会员失败（保留本地会员库，不清空）", e)
            Result.failure(e)
        }
    }

    /**
     * 解析会员列表。⚠️ 任何解析异常都返回空列表（不是抛异常）——这样上层会走"保留本地会员"分支，
     * 解析失败最多让单次同步"没新增"，但绝不会把本地会员库清空。
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseMemberList(data: Any?): List<Member> {
        // Accepts a JSON string, an already decoded structure or null. A blank string or null ends
        // as an empty list.
        return try {
            // 1) 把响应 data 规整成"成员列表原始项"，兼容多层信封：
            //    {code,data:{members:[...]}} / {code,data:{list:[...]}} / {members:[...]} / {list:[...]} / [...]
            var node: Any? = when {
                data == null -> null
                // With Any as target, Gson builds maps, lists, strings, Doubles and booleans,
                // which the loop below walks through.
                data is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                else -> data
            }
            // 最多往里拆 3 层信封（防死循环）
            var depth = 0
            // The post-increment lets the body run at most 3 times. Example:
            // {code:0,data:{members:[…]}} → pass 1 takes data → pass 2 takes members → pass 3 sees
            // a list and breaks.
            while (depth++ < 3) {
                // The cast to Map<String, Any?> is not checked at runtime because of erasure, so
                // any map passes; lookups still use string keys.
                val mp = node as? Map<String, Any?> ?: break
                // When several keys are present the order is data, list, members, rows, so a
                // non-null "data" always wins.
                node = when {
                    mp["data"] != null -> mp["data"]
                    mp["list"] != null -> mp["list"]
                    mp["members"] != null -> mp["members"]
                    mp["rows"] != null -> mp["rows"]
                    else -> break
                }
            }
            // If the loop stopped on a map (for example after its 3 passes), one more level is
            // checked under members, list or rows.
            val memberList: List<*>? = when (node) {
                is List<*> -> node
                is Map<*, *> -> (node["members"] ?: node["list"] ?: node["rows"]) as? List<*>
                else -> null
            }
            if (memberList == null) return emptyList()

            // 2) 逐条解析（兼容后台字段命名：id/name/phone/level_name/points/balance/card_number/total_spent...）
            memberList.mapNotNull { item -> parseMember(item) }
        } catch (e: Exception) {
            Log.e(TAG, "解析会员列表失败（保留本地会员库）", e)
            emptyList()
        }
    }

    /** 把单条会员 Map 解析为本地 Member；字段尽量宽容，缺失走默认值 */
    @Suppress("UNCHECKED_CAST")
    internal fun parseMember(item: Any?): Member? {
        // Anything that is not a map is dropped by mapNotNull in the caller.
        val m = item as? Map<String, Any?> ?: return null
        // Returns the first key whose value is non-null, non-empty and not the literal text
        // "null", else "". A JSON number decoded by Gson is a Double, so an id 12 becomes "12.0".
        fun str(vararg keys: String): String {
            for (k in keys) {
                val v = m[k]
                if (v != null && v.toString().isNotEmpty() && v.toString() != "null") return v.toString()
            }
            return ""
        }
        // Goes through str, so both the number 12.5 and the string "12.5" give 12.5. Anything
        // unparsable gives 0.0, and points "120.7" later truncates to 120.
        fun num(vararg keys: String): Double = str(*keys).toDoubleOrNull() ?: 0.0
        val id = str("id")
        // Members without an id are skipped; the merge in syncMembers depends on every member
        // having an id.
        if (id.isEmpty()) return null
        // Empty status or any value equal to 1.0 gives ACTIVE, and everything else gives FROZEN.
        // Unlike isFlagOn, words such as "active" are not recognised here and end up FROZEN.
        val statusStr = str("status")
        return Member(
            id = id,
            cardNumber = str("card_number", "cardNumber"),
            name = str("name"),
            phone = str("phone"),
            level = MemberLevel.fromString(str("level_name", "levelName", "level_id", "level")),
            points = num("points").toInt(),
            balance = num("balance"),
            totalSpent = num("total_spent", "totalSpent"),
            totalOrders = num("total_orders", "totalOrders").toInt(),
            birthday = str("birthday"),
            gender = str("gender"),
            address = str("address"),
            status = if (statusStr.isEmpty() || statusStr.toDoubleOrNull() == 1.0) MemberStatus.ACTIVE else MemberStatus.FROZEN
        )
    }

    /**
     * Same envelope unwrapping as parseMemberList, but with up to 4 passes and the key order data,
     * promotions, list, rows.
     */
    private fun parsePromotionList(data: Any?): List<Promotion> {
        return try {
            // 与会员同源：先把 {code,data} 信封剥到促销数组
            var node: Any? = when {
                data == null -> null
                data is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                else -> data
            }
            var depth = 0
            while (depth++ < 4) {
                val mp = node as? Map<String, Any?> ?: break
                node = when {
                    mp["data"] != null -> mp["data"]
                    mp["promotions"] != null -> mp["promotions"] // 兼容 {data:{promotions:[...]}}
                    mp["list"] != null -> mp["list"]
                    mp["rows"] != null -> mp["rows"]
                    else -> break
                }
            }
            val arr: List<*>? = when (node) {
                is List<*> -> node
                is Map<*, *> -> (node["promotions"] ?: node["list"] ?: node["rows"]) as? List<*>
                else -> null
            }
            if (arr == null) return emptyList()
            arr.mapNotNull { parsePromotion(it) }
        } catch (e: Exception) {
            Log.e(TAG, "解析促销列表失败（保留本地促销库）", e)
            emptyList()
        }
    }

    /**
     * 解析单条促销：非 Map 或缺少 id 时返回 null。
     * type 兼容 points(POINTS_MULTIPLE) / second、second_half(SECOND_DISCOUNT) / gift，其余按 DISCOUNT
     */
    internal fun parsePromotion(item: Any?): Promotion? {
        // Promotions without an id are skipped, so they never enter the id merge in
        // syncPromotions.
        val m = item as? Map<String, Any?> ?: return null
        fun str(vararg keys: String): String {
            for (k in keys) {
                val v = m[k]
                if (v != null && v.toString().isNotEmpty() && v.toString() != "null") return v.toString()
            }
            return ""
        }
        fun num(vararg keys: String): Double = str(*keys).toDoubleOrNull() ?: 0.0
        val id = str("id")
        if (id.isEmpty()) return null
        // The lowercased raw type is kept as ruleType, while type collapses every unknown value to
        // DISCOUNT.
        val typeStr = str("type").lowercase()
        val type = when (typeStr) {
            "second", "second_half" -> PromotionType.SECOND_DISCOUNT
            "gift" -> PromotionType.GIFT
            "points" -> PromotionType.POINTS_MULTIPLE
            else -> PromotionType.DISCOUNT
        }
        // applicable_items 既可能是逗号列表也可能是 JSON 数组串
        val applicable = str("applicable_items").let { raw ->
            when {
                raw.isEmpty() -> emptyList()
                // A value starting with "[" is parsed as a JSON string array, and a parse error
                // gives an empty list. Otherwise it is split on commas, e.g. "p1, p2,," → [p1,
                // p2].
                raw.trim().startsWith("[") -> try {
                    gson.fromJson(raw, Array<String>::class.java)?.toList() ?: emptyList()
                } catch (e: Throwable) { emptyList() }
                else -> raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }
        }
        // 按商品促销时 applicable_items 为空，则用 product_id 兜底补齐
        val applicableType = str("applicable_type")
        val productIdFallback = str("product_id")
        // Product ids are filled only for applicable_type "product", falling back to the single
        // product_id when the list is empty; any other type leaves productIds empty.
        val applicableProducts = if (applicableType == "product") {
            applicable.ifEmpty {
                if (productIdFallback.isNotEmpty()) listOf(productIdFallback) else emptyList()
            }
        } else emptyList()
        // The same parsed list becomes categories only for applicable_type "category"; no fallback
        // applies here.
        val applicableCategories = if (applicableType == "category") applicable else emptyList()

        // days_of_week 中的 1~7 减 1 换算为 0~6，只保留 0~6 且去重
        val daysOfWeek = str("days_of_week").split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .map { if (it in 1..7) it - 1 else it }
            .filter { it in 0..6 }
            .distinct()
        // Example days_of_week "1,3,7,9,0": 1→0, 3→2, 7→6, while 9 and 0 stay as they are; the
        // filter drops 9 and distinct merges both zeros, giving [0, 2, 6].
        val statusStr = str("status")
        // validFrom/validTo: 服务器可能返回 ISO 字符串或秒/毫秒时间戳，尽量解析，解析不出用宽松默认值
        fun ts(vararg keys: String, default: Long): Long {
            // Numbers from 1 to 9_999_999_999 are taken as seconds, e.g. 1_000_000_000 →
            // 1_000_000_000_000 ms. Larger numbers pass unchanged as milliseconds, and 0 or
            // negatives are used as they are.
            val s = str(*keys)
            if (s.isEmpty()) return default
            s.toLongOrNull()?.let { return if (it in 1..9_999_999_999L) it * 1000 else it }
            // Text that no pattern in parseDateTime matches falls back to the default, so an
            // unreadable valid_to becomes Long.MAX_VALUE.
            return parseDateTime(s) ?: default
        }
        // With no valid_from or valid_to the window is 0 to Long.MAX_VALUE. A full seven-day
        // daysOfWeek is stored as an empty list, and a missing status counts as ACTIVE because
        // isFlagOn defaults to on.
        return Promotion(
            id = id,
            name = str("name"),
            type = type,
            ruleType = typeStr,                       // 原始 type
            scene = str("scene").ifEmpty { "store" }, // 促销适用场景，默认 store
            value = num("value"),
            condition = str("rule_text"),
            minQuantity = num("condition_quantity").toInt(),
            minAmount = num("condition_amount"),
            productIds = applicableProducts,
            categories = applicableCategories,
            validFrom = ts("valid_from", default = 0L),
            validTo = ts("valid_to", default = Long.MAX_VALUE),
            daysOfWeek = if (daysOfWeek.size >= 7) emptyList() else daysOfWeek,
            startTime = str("start_time"),
            endTime = str("end_time"),
            status = if (isFlagOn(statusStr)) PromotionStatus.ACTIVE else PromotionStatus.INACTIVE,
            priority = num("priority").toInt()
        )
    }

    /**
     * 同步促销数据
     * 容错：本次解析/拉取异常 → 保留本地促销库（同会员，防止错误把促销清空）
     */
    suspend fun syncPromotions(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val since = networkClient.lastSyncTime
            val response = networkClient.get("/api/sync/promotions", mapOf("since" to since))
            // Unlike syncMembers, an unsuccessful response becomes a failure here without any
            // parsing or fallback endpoint.
            if (!response.success) return@withContext Result.failure(Exception(response.error ?: "获取促销失败"))
            val promotions = parsePromotionList(response.data)
            // 空 = 本次无促销数据 → 保留本地促销，不清空
            if (promotions.isEmpty()) {
                val localCount = localRepository.getPromotions().size
                Log.i(TAG, "促销同步：本次无数据（后台未配置或均已过期），保留本地促销 $localCount 条")
                return@withContext Result.success(0)
            }
            // 合并写入（与会员一致）：以服务器数据为准，本地独有的活动用本地版本补上
            val local = localRepository.getPromotions()
            // Same id merge as members: server promotions first, then local ones the server did
            // not send; the result counts only server rows.
            val remoteProIds = promotions.map { it.id }.toHashSet()
            val mergedProIds = promotions + local.filter { it.id !in remoteProIds }
            localRepository.savePromotions(mergedProIds)
            Log.i(TAG, "促销同步完成：服务器 ${promotions.size} 条，合并后本地 ${mergedProIds.size} 条")
            Result.success(promotions.size)
        } catch (e: Exception) {
            Log.e(TAG, "同步促销失败（保留本地促销库，不清空）", e)
            Result.failure(e)
        }
    }

    /**
     * 解析优惠券模板列表：为空或解析异常时返回空列表，上层保留本地模板库，不清空。
     */
    private fun parseCouponList(data: Any?): List<CouponTemplate> {
        return try {
            // Same unwrapping as parsePromotionList, with "coupons" as the extra key. Casts go to
            // Map<*, *>, and keys are still looked up as strings.
            var node: Any? = when {
                data == null -> null
                data is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                else -> data
            }
            var depth = 0
            while (depth++ < 4) {
                val mp = node as? Map<*, *> ?: break
                node = when {
                    mp["data"] != null -> mp["data"]
                    mp["coupons"] != null -> mp["coupons"]
                    mp["list"] != null -> mp["list"]
                    mp["rows"] != null -> mp["rows"]
                    else -> break
                }
            }
            val arr: List<*>? = when (node) {
                is List<*> -> node
                is Map<*, *> -> (node["coupons"] ?: node["list"] ?: node["rows"]) as? List<*>
                else -> null
            }
            if (arr == null) return emptyList()
            arr.mapNotNull { parseCoupon(it) }
        } catch (e: Exception) {
            Log.e(TAG, "解析优惠券列表失败（保留本地模板）", e)
            emptyList()
        }
    }

    /**
     * 单条优惠券模板。type：discount=折扣，gift=赠券，其余按 cash 处理。
     */
    internal fun parseCoupon(item: Any?): CouponTemplate? {
        // Coupon templates without an id are skipped, matching the id merge in syncCoupons.
        val m = item as? Map<*, *> ?: return null
        fun str(vararg keys: String): String {
            for (k in keys) {
                val v = m[k]
                if (v != null && v.toString().isNotEmpty() && v.toString() != "null") return v.toString()
            }
            return ""
        }
        fun num(vararg keys: String): Double = str(*keys).toDoubleOrNull() ?: 0.0
        fun ts(vararg keys: String, default: Long): Long {
            val s = str(*keys)
            if (s.isEmpty()) return default
            s.toLongOrNull()?.let { return if (it in 1..9_999_999_999L) it * 1000 else it }
            return parseDateTime(s) ?: default
        }
        val id = str("id")
        if (id.isEmpty()) return null
        val type = when (str("type").lowercase()) {
            "discount" -> com.selvolix.weighingscale.data.model.CouponType.DISCOUNT
            "gift" -> com.selvolix.weighingscale.data.model.CouponType.GIFT
            else -> com.selvolix.weighingscale.data.model.CouponType.CASH  // cash 兜底
        }
        // Read as text so that isFlagOn can accept numbers or words; a missing status gives
        // ACTIVE, and unrecognised text also gives ACTIVE.
        val statusStr = str("status")
        return CouponTemplate(
            id = id,
            name = str("name"),
            type = type,
            value = num("value"),
            minAmount = num("min_amount"),
            maxDiscount = num("max_discount"),
            totalQuantity = num("total_quantity").toInt(),
            issuedCount = num("used_count").toInt(),
            // 自动发券规则：[{trigger: "NEW_MEMBER" / "ORDER_AMOUNT_THRESHOLD"…, threshold, quantity}]
            autoIssueRules = (m["auto_issue_rules"] as? List<*>).orEmpty().mapNotNull { r ->
                val rule = r as? Map<*, *> ?: return@mapNotNull null
                // The trigger must equal an AutoIssueTrigger constant name exactly, case included,
                // or the rule is dropped. auto_issue_rules is read directly, so only a real list
                // is used, not a JSON string.
                val trigger = AutoIssueTrigger.entries.find { it.name == rule["trigger"] } ?: return@mapNotNull null
                // threshold and quantity must be JSON numbers; a string such as "5" falls back to
                // 0.0 and 1.
                AutoIssueRule(trigger, threshold = (rule["threshold"] as? Number)?.toDouble() ?: 0.0, quantity = (rule["quantity"] as? Number)?.toInt() ?: 1)
            },
            validFrom = ts("valid_from", default = 0L),
            validTo = ts("valid_to", default = Long.MAX_VALUE),
            status = if (isFlagOn(statusStr)) {
                // Missing created_at or updated_at values take the current time at parse, so they
                // change on every sync that lacks them.
                com.selvolix.weighingscale.data.model.CouponTemplateStatus.ACTIVE
            } else {
                com.selvolix.weighingscale.data.model.CouponTemplateStatus.PAUSED
            },
            createdAt = ts("created_at", default = System.currentTimeMillis()),
            updatedAt = ts("updated_at", default = System.currentTimeMillis())
        )
    }

    /**
     * 同步优惠券模板：本次无数据时保留本地模板，不清空；有数据时与本地模板按 id 合并（同会员、促销）。
     */
    suspend fun syncCoupons(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val since = networkClient.lastSyncTime
            val response = networkClient.get("/api/sync/coupons", mapOf("since" to since))
            // An unsuccessful response is a failure. An empty parse below is a success(0) that
            // leaves local templates untouched.
            if (!response.success) return@withContext Result.failure(Exception(response.error ?: "获取优惠券失败"))
            val coupons = parseCouponList(response.data)
            if (coupons.isEmpty()) {
                val localCount = localRepository.getCouponTemplates().size
                Log.i(TAG, "优惠券同步：本次无数据（后台未配置或均已过期），保留本地模板 $localCount 条")
                return@withContext Result.success(0)
            }
            // Same merge as for members and promotions: server templates first, then local
            // templates whose id the server did not send.
            val remoteIds = coupons.map { it.id }.toHashSet()
            // The local list is read after the remote parse, and only templates whose id the
            // server did not send are appended.
            localRepository.saveCouponTemplates(coupons + localRepository.getCouponTemplates().filter { it.id !in remoteIds })
            Log.i(TAG, "优惠券同步完成：${coupons.size} 条模板")
            Result.success(coupons.size)
        } catch (e: Exception) {
            Log.e(TAG, "同步优惠券失败（保留本地模板，不清空）", e)
            Result.failure(e)
        }
    }

    /**
     * 解析状态标志：空串取默认值；数字以 1 为开启；否则按常见的开/关词判断，无法识别时取默认值
     */
    private fun isFlagOn(raw: String, defaultOn: Boolean = true): Boolean {
        // Callers pass only the status field and rely on defaultOn being true, so a missing status
        // counts as on.
        if (raw.isEmpty()) return defaultOn
        // Any numeric text is truncated before comparing: "1" and "1.9" → true, while "0" and "2"
        // → false, whatever defaultOn is.
        raw.toDoubleOrNull()?.let { return it.toInt() == 1 }
        // Words are trimmed and lowercased first, so " Paused " gives false.
        return when (raw.trim().lowercase()) {
            "enabled", "active", "on", "yes", "true" -> true
            "paused", "no", "off", "inactive", "false", "disabled" -> false
            else -> defaultOn
        }
    }

    /**
     * 按几种常见格式解析日期时间字符串，均不匹配时返回 null
     */
    private fun parseDateTime(raw: String): Long? {
        // The longer ISO patterns are tried first. DateFormat.parse(String) accepts a matching
        // prefix, so "yyyy-MM-dd" placed first would match every full timestamp and drop its time.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                // A new formatter per attempt keeps this free of shared mutable state. Locale.US
                // keeps digit and field parsing independent of the device locale.
                val format = SimpleDateFormat(pattern, Locale.US)
                if (pattern.endsWith("'Z'")) {
                    // Only the 'Z'-suffixed patterns are read as UTC; the other two use the
                    // device's default time zone.
                    format.timeZone = TimeZone.getTimeZone("UTC")
                }
                val date = format.parse(raw) ?: continue
                return date.time
            } catch (e: Exception) {
                // 当前格式不匹配，尝试下一个
            }
        }
        // Callers map null to their own default timestamp.
        return null
    }

    /**
     * 上传离线订单
     */
    suspend fun uploadOfflineOrders(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val pendingOrders = localRepository.getPendingOrders()

            // With nothing pending, no request is sent and the step counts as a success.
            if (pendingOrders.isEmpty()) {
                return@withContext Result.success(0)
            }

            val orderPayloads = pendingOrders.map { buildOrderPayload(it) }

            // Every pending order goes out in one POST, so the server accepts or rejects them as a
            // single batch.
            val response = networkClient.post(
                "/api/sync/orders",
                mapOf("orders" to orderPayloads)
            )

            // Every order in the batch is marked SYNCED only after a successful response. On
            // failure all of them stay pending for the next run, and if marking throws midway the
            // orders already marked stay marked.
            if (response.success) {
                // 标记已同步
                pendingOrders.forEach { order ->
                    localRepository.updateOrderSyncStatus(order.id, SyncStatus.SYNCED)
                }
                Result.success(pendingOrders.size)
            } else {
                Result.failure(Exception(response.error ?: "订单同步失败"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "上传订单失败", e)
            Result.failure(e)
        }
    }

    /**
     * 手动调价金额：按各项优惠推算的应收与实收之差的绝对值，保留两位小数；差额小于 0.01 视为无调价。
     */
    private fun calcManualAdjustAmount(order: Order): Double {
        // Example: subtotal 100, promotion 10, member 5, rounding 0.2, others 0 → derived 84.8.
        // With finalAmount 80 the difference is 4.8, sent as 4.8. A difference of 0.004 is sent as
        // 0.
        val derived = order.subtotal - order.promotionDiscount - order.discountAmount -
            order.memberDiscount - order.couponDiscount - order.pointsDiscount -
            order.roundingAmount
        // Taken as an absolute value, so a manual price rise and a manual cut of the same size
        // send the same amount.
        val diff = kotlin.math.abs(derived - order.finalAmount)
        // Math.round(diff * 100) / 100 rounds to cents, e.g. 4.8049 → 480 → 4.8.
        return if (diff < 0.01) 0.0 else Math.round(diff * 100.0) / 100.0
    }

    /**
     * 构建订单上传的 payload（字段与 backend 对齐）
     */
    private fun buildOrderPayload(order: Order): Map<String, Any?> {
        // A clone per call lets concurrent uploads format timestamps without sharing one
        // SimpleDateFormat. Times are written in the device's default zone with no offset.
        val dateFormat = this.dateFormat.clone() as SimpleDateFormat
        // manual_adjust_amount is computed at upload time from the stored totals, and
        // price_change_reason falls back to the order note. Every item is sent with is_gifted
        // false.
        return mapOf(
            "order_no" to order.orderNo,
            "branch_id" to order.branchId,
            "register_id" to order.registerNo,
            "cashier_id" to order.cashierId,
            "cashier_name" to order.cashierName,
            "subtotal" to order.subtotal,
            "discount_amount" to order.discountAmount,
            "promotion_discount" to order.promotionDiscount,
            "points_discount" to order.pointsDiscount,
            "total_cost" to order.totalCost,
            "member_discount" to order.memberDiscount,
            "coupon_discount" to order.couponDiscount,
            "rounding_amount" to order.roundingAmount,
            "final_amount" to order.finalAmount,
            "manual_adjust_amount" to calcManualAdjustAmount(order),
            "price_change_reason" to order.priceChangeReason.ifEmpty { order.note },
            "total_paid" to order.paidAmount,
            "change_amount" to order.changeAmount,
            "member_id" to order.memberId,
            "member_name" to order.memberName,
            "member_card" to order.memberCard,
            "member_points" to order.memberPoints,
            "member_balance" to order.memberBalance,
            "created_at" to dateFormat.format(Date(order.createdAt)),
            "paid_at" to (order.paidAt?.let { dateFormat.format(Date(it)) }),
            "completed_at" to (order.completedAt?.let { dateFormat.format(Date(it)) }),
            "items" to order.items.map { item ->
                mapOf(
                    "product_id" to item.productId,
                    "product_name" to item.productName,
                    "product_barcode" to item.productBarcode,
                    "category_name" to item.category,
                    "quantity" to item.quantity,
                    "weight" to item.weight,
                    "price" to item.price,
                    "subtotal" to item.subtotal,
                    "discount_amount" to item.discountAmount,
                    "promotion_id" to item.promotionId,
                    "promotion_name" to item.promotionName,
                    "promotion_discount" to item.promotionDiscount,
                    "total_cost" to item.totalCost,
                    "final_amount" to item.finalAmount,
                    "is_gifted" to false
                )
            },
            "payments" to run {
                // 找零按顺序分摊到现金支付行：change_amount 为该行分摊的找零，amount 为扣除找零后的实收
                var changeRemaining = order.changeAmount.coerceAtLeast(0.0)
                // Example: change 35 with payments [card 50, cash 30, cash 10] → card stays 50;
                // the first cash row takes 30 of change and sends amount 0, and the second takes 5
                // and sends amount 5. A negative changeAmount is treated as 0.
                order.payments.map { p ->
                    val allocCI = if (p.method == PaymentMethod.CASH && changeRemaining > 0) {
                        val a = minOf(changeRemaining, p.amount)
                        changeRemaining -= a
                        a
                    } else 0.0
                    // Non-cash rows always keep their full amount. Change left over after all cash
                    // rows is sent only in the order-level change_amount.
                    val actualPaid = if (p.method == PaymentMethod.CASH) (p.amount - allocCI).coerceAtLeast(0.0) else p.amount
                    // method is the lowercased enum name, e.g. CASH → "cash".
                    mapOf(
                        "method" to p.method.name.lowercase(),
                        "amount" to actualPaid,
                        "change_amount" to allocCI,
                        "transaction_id" to p.transactionId,
                        "auth_code" to p.authCode,
                        "card_no" to p.cardNo,
                        "remark" to p.remark
                    )
                }
            }
        )
    }

    /**
     * 提交订单到服务器
     */
    suspend fun submitOrder(order: Order, items: List<OrderItem>): Result<OrderSubmitResponse> = 
        withContext(Dispatchers.IO) {
        try {
            // 使用统一的 payload 构造，确保 payments 也包含 change_amount
            val payload = buildOrderPayload(order)

            // Uses the same endpoint and envelope as uploadOfflineOrders, with a single-element
            // orders list.
            val response = networkClient.post(
                "/api/sync/orders",
                mapOf("orders" to listOf(payload))
            )

            // On success the result is built from the local order, not from the response data.
            if (response.success) {
                // 返回简单的响应模型
                Result.success(OrderSubmitResponse(
                    orderId = order.id,
                    orderNo = order.orderNo,
                    syncStatus = "success"
                ))
            } else {
                // 提交失败，保存到本地
                localRepository.saveOrder(order)
                Result.failure(Exception(response.error ?: "订单提交失败"))
            }

        } catch (e: Exception) {
            // 网络异常，保存到本地
            localRepository.saveOrder(order)
            // Both failure paths store the order with saveOrder; whether it is later found by
            // getPendingOrders depends on the sync status the repository stores.
            Log.e(TAG, "订单提交失败，已保存到本地", e)
            Result.failure(e)
        }
    }

    /**
     * 获取待同步数量
     */
    fun getPendingSyncCount(): Int {
        // 使用 blocking 方式获取（因为不是在协程中）
        return try {
            // Blocks the calling thread until the repository returns. Any exception gives 0, which
            // looks the same as having no pending orders.
            runBlocking {
                localRepository.getPendingOrders().size
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取待同步数量失败", e)
            0
        }
    }

    // ==================== Template Sync ====================
    
    /**
     * Sync templates from server
     */
    suspend fun syncTemplates(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // The sum of receipt and label templates saved in this call.
            var syncCount = 0
            
            // Sync receipt templates
            val receiptResponse = networkClient.get("/api/sync/receipt-templates")
            // An unsuccessful response is skipped without failing the step, so this method still
            // returns success with the count so far.
            if (receiptResponse.success) {
                val templates = parseTemplates<ReceiptTemplate>(receiptResponse.data)
                // An empty list does not overwrite local receipt templates, the same rule as for
                // the other data types.
                if (templates.isNotEmpty()) {
                    localRepository.saveReceiptTemplates(templates)
                    syncCount += templates.size
                    Log.d(TAG, "Synced ${templates.size} receipt templates")
                }
            }
            
            // Sync label templates
            val labelResponse = networkClient.get("/api/sync/label-templates")
            if (labelResponse.success) {
                val templates = parseTemplates<LabelTemplate>(labelResponse.data)
                if (templates.isNotEmpty()) {
                    localRepository.saveLabelTemplates(templates)
                    syncCount += templates.size
                    Log.d(TAG, "Synced ${templates.size} label templates")
                }
            }
            
            // Only a thrown exception, not a failed response, makes this step count as a failure
            // in syncAll.
            Result.success(syncCount)
        } catch (e: Exception) {
            Log.e(TAG, "同步模板失败", e)
            Result.failure(e)
        }
    }

    /**
     * Must be inline with a reified T so that the TypeToken captures the concrete
     * List<ReceiptTemplate> or List<LabelTemplate> type for Gson.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> parseTemplates(data: Any?): List<T> {
        return try {
            when (data) {
                is String -> {
                    // The whole string must be a JSON array of templates. Unlike the other
                    // parsers, no {code,data} envelope is unwrapped here, so an object at the top
                    // level makes Gson throw and gives an empty list.
                    val type = object : TypeToken<List<T>>() {}.type
                    gson.fromJson<List<T>>(data, type) ?: emptyList()
                }
                is List<*> -> {
                    // An already built list keeps only elements of type T and drops the rest
                    // without a message.
                    data.filterIsInstance<T>()
                }
                else -> emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Parse templates error", e)
            emptyList()
        }
    }

    /**
     * Get local templates
     */
    suspend fun getLocalTemplates(): Pair<List<ReceiptTemplate>, List<LabelTemplate>> {
        // Reads only the local store, with no network access and no sync status check.
        val receiptTemplates = localRepository.getReceiptTemplates()
        val labelTemplates = localRepository.getLabelTemplates()
        return Pair(receiptTemplates, labelTemplates)
    }
}
