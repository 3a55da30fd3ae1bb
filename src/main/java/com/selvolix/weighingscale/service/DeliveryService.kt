/*
 * Wraps the backend's delivery-order endpoints for the app and converts their JSON into the UI's
 * DeliveryOrder, DeliveryStatus and DeliveryType values. Each network method sends one request
 * through NetworkClient, catches every exception and returns a Result instead of throwing.
 * fetchStats is the only method that writes the shared pendingCount and stats flows, so observers
 * see new numbers only after it succeeds. Order rows go through mapToDeliveryOrder, which relies
 * on mapStatus, parseDeliveryType and the two time parsers, and drops any row it cannot map. One
 * instance per process is obtained through getInstance.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.ui.pages.DeliveryOrder
import com.selvolix.weighingscale.ui.pages.DeliverySource
import com.selvolix.weighingscale.ui.pages.DeliveryStatus
import com.selvolix.weighingscale.ui.pages.DeliveryType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class DeliveryService private constructor(private val context: Context) {
    private val TAG = "DeliveryService"
    private val networkClient = NetworkClient.getInstance(context)
    private val gson = Gson()

    // 待处理订单数量
    private val _pendingCount = MutableStateFlow(0)
    /**
     * Read-only view that always equals stats.pending, because fetchStats sets both together.
     */
    val pendingCount: StateFlow<Int> = _pendingCount

    // 统计
    private val _stats = MutableStateFlow(DeliveryStats())
    val stats: StateFlow<DeliveryStats> = _stats

    /**
     * Snapshot held by the stats flow; its all-zero defaults are what observers see before the
     * first successful fetchStats.
     */
    data class DeliveryStats(
        val pending: Int = 0,
        val delivering: Int = 0,
        val completed: Int = 0,
        val abnormal: Int = 0,
        val todayRevenue: Double = 0.0
    )

    // ==================== 外卖统计 ====================

    suspend fun fetchStats(): Result<DeliveryStats> {
        /**
         * response.data is cast to String before Gson parses it, so a non-String payload raises
         * ClassCastException and ends in the catch block. On any failure the flows keep their
         * previous values.
         */
        return try {
            val response = networkClient.get("/api/delivery/stats")
            if (response.success && response.data != null) {
                val data = gson.fromJson(response.data as String, DeliveryStatData::class.java)
                val s = DeliveryStats(
                    pending = data.pending,
                    delivering = data.delivering,
                    completed = data.completed,
                    abnormal = data.abnormal,
                    todayRevenue = data.todayRevenue
                )
                _stats.value = s
                _pendingCount.value = s.pending
                Result.success(s)
            } else {
                Result.failure(Exception(response.error ?: "获取统计失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchStats failed", e)
            Result.failure(e)
        }
    }

    /**
     * Because every parameter has a default, Kotlin generates a no-argument constructor, so Gson
     * leaves fields missing from the JSON at these defaults.
     */
    data class DeliveryStatData(
        val pending: Int = 0,
        val delivering: Int = 0,
        val completed: Int = 0,
        val abnormal: Int = 0,
        val todayRevenue: Double = 0.0
    )

    // ==================== 获取外卖订单 ====================

    suspend fun fetchOrders(
        page: Int = 1,
        pageSize: Int = 20,
        status: String? = null,
        source: String? = null,
        keyword: String? = null
    ): Result<List<DeliveryOrder>> {
        return try {
            val params = mutableMapOf<String, Any>("page" to page, "pageSize" to pageSize)
            // Null or empty filters are left out of the query, and a source of "all" is treated as
            // no source filter.
            if (!status.isNullOrEmpty()) params["status"] = status
            if (!source.isNullOrEmpty() && source != "all") params["source"] = source
            if (!keyword.isNullOrEmpty()) params["keyword"] = keyword

            // mutableMapOf keeps insertion order, so page and pageSize always come first. Values
            // are URL-encoded as UTF-8.
            val queryStr = params.entries.joinToString("&") {
                "${it.key}=${java.net.URLEncoder.encode(it.value.toString(), "UTF-8")}"
            }
            val response = networkClient.get("/api/delivery/orders?$queryStr")

            if (response.success && response.data != null) {
                // Parsing happens in two steps: the envelope's data field is untyped, so Gson
                // returns it as nested maps. Those maps are serialized back to JSON and parsed
                // again as DeliveryListData to reach the list of rows.
                val parsed = gson.fromJson(response.data as String, DeliveryApiResponse::class.java)

                val listData = gson.fromJson<DeliveryListData>(
                    gson.toJson(parsed.data),
                    DeliveryListData::class.java
                )
                // Rows stay as maps, where Gson turns untyped JSON numbers into Double; a null
                // list gives an empty result, and rows that fail to map are dropped by mapNotNull.
                val orders = listData.list?.mapNotNull { map ->
                    mapToDeliveryOrder(map)
                } ?: emptyList()

                Result.success(orders)
            } else {
                Result.failure(Exception(response.error ?: "获取订单失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchOrders failed", e)
            Result.failure(e)
        }
    }

    // ==================== 更新订单状态 ====================

    suspend fun updateStatus(orderId: String, status: String): Result<Boolean> {
        return try {
            val body = mapOf("status" to status)
            // Only the status string is sent, and success yields true without reading any response
            // data.
            val response = networkClient.put("/api/delivery/orders/$orderId/status", body)
            if (response.success) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.error ?: "状态更新失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "updateStatus failed", e)
            Result.failure(e)
        }
    }

    // ==================== 接受/拒绝订单 ====================

    suspend fun acceptOrder(orderId: String): Result<Boolean> =
        updateStatus(orderId, "accepted")

    /**
     * Both accept and reject go through updateStatus. When the order is read back, "cancelled"
     * maps to CANCELLED, and "accepted" from acceptOrder maps to PICKED_UP.
     */
    suspend fun rejectOrder(orderId: String): Result<Boolean> =
        updateStatus(orderId, "cancelled")

    // ==================== 创建外卖订单 ====================

    suspend fun createOrder(
        source: String,
        receiverName: String,
        receiverPhone: String,
        receiverAddress: String,
        items: List<Map<String, Any?>>,
        totalAmount: Double,
        deliveryFee: Double = 0.0,
        packagingFee: Double = 0.0,
        note: String = "",
        paymentMethod: String = "cod"
    ): Result<String> {
        return try {
            // paymentStatus is derived from paymentMethod: "cod" gives "unpaid", and any other
            // method, for example "wechat", gives "paid".
            val body = mapOf(
                "source" to source,
                "receiverName" to receiverName,
                "receiverPhone" to receiverPhone,
                "receiverAddress" to receiverAddress,
                "items" to items,
                "totalAmount" to totalAmount,
                "deliveryFee" to deliveryFee,
                "packagingFee" to packagingFee,
                "note" to note,
                "paymentMethod" to paymentMethod,
                "paymentStatus" to if (paymentMethod == "cod") "unpaid" else "paid"
            )
            val response = networkClient.post("/api/delivery/orders", body)
            if (response.success) {
                // The success value is a fixed message, not an identifier taken from the response.
                Result.success("外卖订单创建成功")
            } else {
                Result.failure(Exception(response.error ?: "创建失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "createOrder failed", e)
            Result.failure(e)
        }
    }

    // ==================== 映射 ====================

    private fun mapToDeliveryOrder(map: Map<String, Any?>): DeliveryOrder? {
        return try {
            // A missing or non-String deliveryStatus is treated as "pending".
            val rawStatus = map["deliveryStatus"] as? String ?: "pending"
            // A missing or non-String id makes the whole function return null through the elvis
            // return. The same id also fills orderId, and deliveryNo falls back to orderNo and
            // then to an empty string.
            DeliveryOrder(
                id = map["id"] as? String ?: return null,
                deliveryNo = map["deliveryNo"] as? String ?: (map["orderNo"] as? String ?: ""),
                orderId = map["id"] as? String ?: "",
                orderNo = map["orderNo"] as? String ?: "",
                branchName = map["branchName"] as? String ?: "",
                source = DeliverySource.fromSource(map["source"] as? String),
                sourceText = map["source"] as? String ?: "",
                customerName = map["receiverName"] as? String ?: "",
                customerPhone = map["receiverPhone"] as? String ?: "",
                customerAddress = map["receiverAddress"] as? String ?: "",
                itemsSummary = map["itemsSummary"] as? String ?: "",
                totalAmount = (map["totalAmount"] as? Number)?.toDouble() ?: 0.0,
                deliveryFee = (map["deliveryFee"] as? Number)?.toDouble() ?: 0.0,
                packagingFee = (map["packagingFee"] as? Number)?.toDouble() ?: 0.0,
                paymentStatus = map["paymentStatus"] as? String ?: "",
                status = mapStatus(rawStatus),
                deliveryManName = map["staffName"] as? String ?: "",
                deliveryManPhone = map["staffPhone"] as? String ?: "",
                deliveryType = parseDeliveryType(map["deliveryType"] as? String),
                // 时间字段兼容字符串或 Long 毫秒
                deliveryTime = parseOptionalTime(map["deliveryTime"]),
                createdAt = parseTime(map["createdAt"]),
                note = map["note"] as? String ?: ""
            )
        } catch (e: Exception) {
            // Any other exception while building the order is logged as a warning and drops the
            // row instead of failing the whole list.
            Log.w(TAG, "mapDeliveryOrder failed: ${e.message}")
            null
        }
    }

    /** 将接口返回的状态映射为 DeliveryStatus，未知状态视为 PENDING */
    private fun mapStatus(apiStatus: String): DeliveryStatus {
        // Matching ignores case, so "Delivering" becomes IN_TRANSIT. Several API values share one
        // status: "accepted" and "picked" both give PICKED_UP, "preparing" gives ASSIGNED, and
        // both "completed" and "delivered" give DELIVERED.
        return when (apiStatus.lowercase()) {
            "assigned" -> DeliveryStatus.ASSIGNED
            "accepted" -> DeliveryStatus.PICKED_UP
            "picked" -> DeliveryStatus.PICKED_UP
            "delivering" -> DeliveryStatus.IN_TRANSIT
            "completed" -> DeliveryStatus.DELIVERED
            "cancelled" -> DeliveryStatus.CANCELLED
            "pending" -> DeliveryStatus.PENDING
            "preparing" -> DeliveryStatus.ASSIGNED
            "delivered" -> DeliveryStatus.DELIVERED
            "returned" -> DeliveryStatus.RETURNED
            else -> DeliveryStatus.PENDING
        }
    }

    /**
     * A null or unrecognised type, including "delivery", falls through to STORE_DELIVERY.
     */
    private fun parseDeliveryType(type: String?): DeliveryType = when (type?.lowercase()) {
        "express" -> DeliveryType.EXPRESS
        "instant" -> DeliveryType.THIRD_PARTY
        "pickup" -> DeliveryType.SELF_PICKUP
        else -> DeliveryType.STORE_DELIVERY
    }

    /**
     * Mandatory timestamps never come back null. An unparseable string, a null or a value of any
     * other type becomes the current time, so such an order looks as if it had just been created.
     */
    private fun parseTime(timeStr: Any?): Long {
        return try {
            when (timeStr) {
                is String -> {
                    // A new SimpleDateFormat is made on each call because instances are not
                    // thread-safe. The pattern is read in the device's default time zone.
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                    // Fractional seconds are cut at the first dot, so "…T10:15:30.123" is parsed
                    // as "…T10:15:30".
                    val cleaned = timeStr.substringBefore('.')
                    sdf.parse(cleaned)?.time ?: System.currentTimeMillis()
                }
                is Number -> timeStr.toLong()
                else -> System.currentTimeMillis()
            }
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * 可选的时间字段：可能是格式化字符串、Long 毫秒或 null
     * 解析失败/空值时返回 null，而不是当前时间
     */
    private fun parseOptionalTime(value: Any?): Long? {
        if (value == null) return null
        // Unlike parseTime, failures give null rather than now. Blank strings and numbers that are
        // zero or negative also count as absent, so a deliveryTime of 0 yields null.
        return try {
            when (value) {
                is String -> {
                    if (value.isBlank()) null
                    else java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                        .parse(value.substringBefore('.'))?.time
                }
                is Number -> value.toLong().takeIf { it > 0 }
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Response envelope; only data is read here, while code and message are parsed but not used.
     */
    data class DeliveryApiResponse(val code: Int? = null, val message: String? = null, val data: Any? = null)
    /**
     * total is parsed but fetchOrders returns only the mapped list.
     */
    data class DeliveryListData(val list: List<Map<String, Any?>>? = null, val total: Int = 0)

    companion object {
        private var instance: DeliveryService? = null

        fun getInstance(context: Context): DeliveryService {
            // Double-checked locking: the unsynchronized read covers the common case, and the
            // second check inside synchronized stops two threads from both creating an instance.
            // The application context is stored so the singleton does not keep an Activity alive.
            return instance ?: synchronized(this) {
                instance ?: DeliveryService(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Writes a debug-level log line under this service's tag.
     */
    fun log(message: String) {
        Log.d(TAG, message)
    }
}
