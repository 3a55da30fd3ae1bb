/*
 * Stores the weighing-scale cashier's offline data as JSON files in a private offline_data
 * directory. Sync timestamps, the offline flag and manually disabled promotion ids go into a
 * SharedPreferences file of the same name. Most data sets use one pattern: a save method
 * serialises the whole list with Gson and overwrites its file, and a get method parses the whole
 * file, returning an empty list, null or defaults when the file is missing or unreadable.
 * Single-record updates read the full list, modify it and write it back. Products stay in memory
 * with a barcode index that each product save resets, and a mutex serialises access to the order
 * file.
 */
package com.selvolix.weighingscale.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.AdContent
import com.selvolix.weighingscale.data.model.AdStatus
import com.selvolix.weighingscale.data.model.BalanceRecord
import com.selvolix.weighingscale.data.model.BarcodeType
import com.selvolix.weighingscale.data.model.Branch
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.CouponDistribution
import com.selvolix.weighingscale.data.model.CouponRedemption
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.LabelTemplateType
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.PointsRecord
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.model.isValidOrder
import com.selvolix.weighingscale.ui.pages.DeliveryOrder
import com.selvolix.weighingscale.ui.pages.DeliveryStatus
import java.io.File
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext


/**
 * Keeps one Context for the prefs and the files directory; the companion getInstance builds a
 * single process-wide instance from the application context. Only the order methods take a lock.
 * Any other read-modify-write helper run twice at once can have both calls read the same old list,
 * and the later write stays.
 */
class OfflineRepository(private val context: Context) {

    // 缓存商品列表与条码索引，避免每次扫码都重新读盘+反序列化
    @Volatile internal var barcodeMapCache: Map<String, Product>? = null
    @Volatile private var productsCache: List<Product>? = null

    /**
     * Log tag shared by every message this class writes.
     */
    internal val TAG = "OfflineRepository"
    // 注册自定义适配器，确保所有 String? 字段在反序列化时如果为 null，则自动转换为 ""
    internal val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(NonNullStringAdapterFactory())
        .create()

    /**
     * Opened on first use, so building the repository touches no storage. It holds the per-data
     * sync stamps read by getSyncStatus, the offline flag and the set of disabled promotion ids.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("offline_data", Context.MODE_PRIVATE)
    }

    /**
     * Lives in internal app storage and is created on first access; every data file named in the
     * companion sits here.
     */
    internal val dataDir: File by lazy {
        File(context.filesDir, "offline_data").also { it.mkdirs() }
    }

    /**
     * Moves the shared save onto the IO dispatcher so a caller on the main thread does not block
     * on the file write.
     */
    suspend fun saveProducts(products: List<Product>) = withContext(Dispatchers.IO) {
        saveProductsInternal(products)
    }

    /**
     * The order of steps matters. The file is written first, then the sync time is stamped and the
     * caches replaced, so if writeText throws, the old cache and barcode index stay and no
     * timestamp is recorded. Dropping barcodeMapCache makes the next getProductByBarcode rebuild
     * the index from the new list, so removed products cannot still be found.
     */
    private fun saveProductsInternal(products: List<Product>) {
        try {
            val file = File(dataDir, FILE_PRODUCTS)
            file.writeText(gson.toJson(products))
            prefs.edit().putLong(KEY_LAST_SYNC_PRODUCTS, System.currentTimeMillis()).apply()
            // 缓存更新：后续 getProducts/条码查找直接命中内存，无需再读盘反序列化
            productsCache = products
            barcodeMapCache = null  // 清空条码索引缓存
            Log.d(TAG, "Saved ${products.size} products")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save products: ${e.message}")
        }
    }

    // 同步版本
    fun saveProductsSync(products: List<Product>) {
        // Runs on whatever thread calls it and blocks that thread for the JSON write; the suspend
        // saveProducts does the same work on IO.
        saveProductsInternal(products)
    }

    /**
     * Once the cache is filled, products.json is not read again until a save replaces the cache,
     * so changes made to the file by other means are not seen. An empty list from a missing or
     * failed read is also cached and stays until the next save.
     */
    suspend fun getProducts(): List<Product> = withContext(Dispatchers.IO) {
        // 先走内存缓存，缓存为空时再读盘
        productsCache ?: readProductsFromDisk().also { productsCache = it }
    }

    /**
     * A missing file, a file whose content parses to null, or any read or parse error each give an
     * empty list; only the error case is logged. Each product is copied with name, barcode and
     * pinyinKey set to an empty string when null, so callers can use them without null checks.
     */
    private fun readProductsFromDisk(): List<Product> {
        return try {
            val file = File(dataDir, FILE_PRODUCTS)
            if (file.exists()) {
                val type: Type = object : TypeToken<List<Product>>() {}.type
                val list: List<Product> = gson.fromJson(file.readText(), type) ?: emptyList()
                list.map { p ->
                   // 空字段兜底为空串
                   p.copy(
                       name = p.name ?: "",
                       barcode = p.barcode ?: "",
                       pinyinKey = p.pinyinKey ?: ""
                   )
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get products: ${e.message}")
            emptyList()
        }
    }

    // 构建条码索引：同时登记去空白后的原码与去前导零两种键。
    // 第一次命中保留，不覆盖已登记的键。
    internal fun buildBarcodeMap(): Map<String, Product> {
        // Reuses the product cache when it is filled and fills it otherwise, so building the index
        // costs at most one disk read.
        val products = productsCache ?: readProductsFromDisk().also { productsCache = it }
        // Sized at twice the product count because each barcode can add two keys.
        val map = HashMap<String, Product>(products.size * 2)
        for (p in products) {
            val bc = p.barcode
            // Products with a null or blank barcode get no key and never match a scan.
            if (bc.isNullOrBlank()) continue
            val trimmed = bc.trim()
            if (trimmed.isEmpty()) continue
            // 1. 精确键
            if (!map.containsKey(trimmed)) map[trimmed] = p
            // 2. 去前导零键
            val noLeadingZero = trimmed.trimStart('0')
            // Worked example: barcode " 000123 " registers the exact key "000123" and the stripped
            // key "123". A barcode "000" strips to empty and adds no second key. Because earlier
            // products keep their keys, a later product whose barcode is exactly "123" does not
            // get the key "123" if an earlier "000123" already took it.
            if (noLeadingZero.isNotEmpty() && !map.containsKey(noLeadingZero)) {
                map[noLeadingZero] = p
            }
        }
        return map
    }

    /**
     * Builds the index once and caches it until the next product save. The lookup trims the
     * scanned text, tries it as is, then tries it without leading zeros: scanning "0123" misses
     * the exact key but finds "123", which a stored "00123" or "123" registered. Input made only
     * of zeros strips to empty and returns null when the exact key also misses.
     */
    suspend fun getProductByBarcode(barcode: String): Product? = withContext(Dispatchers.IO) {
        val map = barcodeMapCache ?: buildBarcodeMap().also { barcodeMapCache = it }
        val key = barcode.trim()
        map[key] ?: key.trimStart('0').takeIf { it.isNotEmpty() }?.let { map[it] }
    }

    /**
     * Subtracts quantity from stock and floors the result at zero: stock 3 with quantity 5 becomes
     * 0, while a negative quantity raises stock. An unknown product id changes nothing and writes
     * nothing. Saving through saveProducts refreshes the product cache and drops the barcode
     * index.
     */
    suspend fun updateProductStock(productId: String, quantity: Int) = withContext(Dispatchers.IO) {
        val products = getProducts().toMutableList()
        val index = products.indexOfFirst { it.id == productId }
        if (index >= 0) {
            val current = products[index]
            val newStock = (current.stock - quantity).coerceAtLeast(0)
            products[index] = current.copy(stock = newStock, updatedAt = System.currentTimeMillis())
            saveProducts(products)
        }
    }

    // ==================== 会员数据 ====================

    suspend fun saveMembers(members: List<Member>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, FILE_MEMBERS)
            file.writeText(gson.toJson(members))
            // The members sync time is stamped only after the file write succeeds; a failed write
            // is logged and swallowed, so callers get no signal.
            prefs.edit().putLong(KEY_LAST_SYNC_MEMBERS, System.currentTimeMillis()).apply()
            Log.d(TAG, "Saved ${members.size} members")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save members: ${e.message}")
        }
    }

    /**
     * Parses the whole members file on every call with no cache, so each lookup below costs a full
     * read. A missing file, null content or any error yields an empty list.
     */
    suspend fun getMembers(): List<Member> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, FILE_MEMBERS)
            if (file.exists()) {
                val type: Type = object : TypeToken<List<Member>>() {}.type
                gson.fromJson<List<Member>>(file.readText(), type) ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get members: ${e.message}")
            emptyList()
        }
    }

    /**
     * Matches the trimmed query exactly against phone or id and returns the first member in file
     * order. If one member's phone equals another member's id, the member stored first wins.
     */
    suspend fun searchMember(query: String): Member? = withContext(Dispatchers.IO) {
        val q = query.trim()
        getMembers().firstOrNull { it.phone == q || it.id == q }
    }


    /**
     * Stores balance and points exactly as given, replacing the old values rather than adding to
     * them. An unknown memberId leaves the file untouched.
     */
    suspend fun updateMemberBalance(memberId: String, balance: Double, points: Int) {
        withContext(Dispatchers.IO) {
            val members = getMembers().toMutableList()
            val index = members.indexOfFirst { it.id == memberId }
            if (index >= 0) {
                val current = members[index]
                members[index] = current.copy(
                    balance = balance,
                    points = points,
                    updatedAt = System.currentTimeMillis()
                )
                saveMembers(members)
            }
        }
    }

    // ==========================================
    // 优惠券相关
    // ==========================================

    suspend fun saveCoupons(coupons: List<com.selvolix.weighingscale.data.model.Coupon>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "coupons.json")
            file.writeText(gson.toJson(coupons))
            // The literal file name and prefs key here equal FILE_COUPONS and
            // KEY_LAST_SYNC_COUPONS; getSyncStatus reports this stamp as "coupons".
            prefs.edit().putLong("last_sync_coupons", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save coupons: ${e.message}")
        }
    }

    /**
     * Unlike most readers, a parse error here is not logged; the method just returns an empty
     * list.
     */
    suspend fun getCoupons(): List<com.selvolix.weighingscale.data.model.Coupon> {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "coupons.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<com.selvolix.weighingscale.data.model.Coupon>>() {}.type
                    gson.fromJson(file.readText(), type) ?: emptyList()
                } else emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    // ==========================================
    // 促销活动相关
    // ==========================================

    suspend fun savePromotions(promotions: List<com.selvolix.weighingscale.data.model.Promotion>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "promotions.json")
            file.writeText(gson.toJson(promotions))
            // The literal key equals KEY_LAST_SYNC_PROMOTIONS, which getSyncStatus reports as
            // "promotions"; a failed write skips the stamp.
            prefs.edit().putLong("last_sync_promotions", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save promotions: ${e.message}")
        }
    }

    /**
     * Missing file, null content and parse errors all give an empty list, without logging.
     */
    suspend fun getPromotions(): List<com.selvolix.weighingscale.data.model.Promotion> {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "promotions.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<com.selvolix.weighingscale.data.model.Promotion>>() {}.type
                    gson.fromJson(file.readText(), type) ?: emptyList()
                } else emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Keeps promotions whose status is ACTIVE and whose window contains the current time, with
     * both ends inclusive: a window of validFrom 1000 to validTo 2000 matches at exactly 1000 and
     * at 2000. The ids from getDisabledPromotionIds are not applied here.
     */
    suspend fun getActivePromotions(): List<com.selvolix.weighingscale.data.model.Promotion> {
        val now = System.currentTimeMillis()
        return getPromotions().filter { p ->
            p.status == com.selvolix.weighingscale.data.model.PromotionStatus.ACTIVE &&
            p.validFrom <= now && p.validTo >= now
        }
    }

    // ==========================================
    // 促销活动 - 手动禁用列表
    // 使用 SharedPreferences Set 记录用户手动禁用的促销ID
    // ==========================================

    suspend fun getDisabledPromotionIds(): Set<String> {
        // Copies the set so the caller never holds the instance that SharedPreferences returns,
        // which Android says must not be modified. A missing key yields an empty set.
        return withContext(Dispatchers.IO) {
            try {
                prefs.getStringSet("promotions_disabled", emptySet())?.toSet() ?: emptySet()
            } catch (e: Exception) {
                Log.e(TAG, "getDisabledPromotionIds failed: ${e.message}")
                emptySet()
            }
        }
    }

    suspend fun setPromotionDisabled(promotionId: String, disabled: Boolean) = withContext(Dispatchers.IO) {
        try {
            // The mutable copy is needed because the set from getStringSet must not be changed in
            // place. Adding an id that is already present, or removing one that is absent, still
            // writes the unchanged set back.
            val current = prefs.getStringSet("promotions_disabled", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (disabled) current.add(promotionId) else current.remove(promotionId)
            prefs.edit().putStringSet("promotions_disabled", current).apply()
        } catch (e: Exception) {
            Log.e(TAG, "setPromotionDisabled failed: ${e.message}")
        }
    }

    // ==========================================
    // 订单缓存
    // ==========================================

    // 订单文件整表读改写：保存与改同步状态依次进行，连续收款时不互相覆盖
    private val ordersMutex = Mutex()

    /**
     * Upserts by id while holding ordersMutex: an order whose id is already stored replaces that
     * entry in place, otherwise it is appended. The raw file is read, not the cleaned view, so
     * duplicates and invalid orders already stored are written back unchanged until getOrders
     * cleans them. Any failure, including the final write, is logged and swallowed.
     */
    suspend fun saveOrder(order: com.selvolix.weighingscale.data.model.Order) = withContext(Dispatchers.IO) { ordersMutex.withLock {
        try {
            // 读不出的订单文件改名留存，新订单照常保存
            val orders = try { readOrdersFile() } catch (e: Exception) {
                File(dataDir, "orders.json").renameTo(File(dataDir, "orders.json.bad-${System.currentTimeMillis()}"))
                emptyList()
            }.toMutableList()
            val existingIndex = orders.indexOfFirst { it.id == order.id }
            if (existingIndex >= 0) orders[existingIndex] = order else orders.add(order)
            File(dataDir, "orders.json").writeText(gson.toJson(orders))
            Log.d(TAG, "Order saved(upsert): ${order.orderNo}, 本地共 ${orders.size} 条")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save order: ${e.message}")
        }
    } }

    // Download/SelvoLix 目录（固定，用于自动保存备份文件）
    private val downloadDir: File get() {
        // Recomputed on every access, creating the SelvoLix folder under the public Downloads
        // directory when it is absent. If creation fails, the failure shows up later as an
        // exception from a write or a null listing.
        return File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "SelvoLix"
        ).also { if (!it.exists()) it.mkdirs() }
    }

    // ============ 订单 ============

    private suspend fun readOrdersFile(): List<Order> = withContext(Dispatchers.IO) {
        // This is the only reader that rethrows after logging. saveOrder relies on that to rename
        // a corrupt file, and readCleanedOrders turns the error into an empty list.
        try {
            val file = File(dataDir, "orders.json")
            if (file.exists()) {
                val type = object : TypeToken<List<Order>>() {}.type
                gson.fromJson<List<Order>>(file.readText(), type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get orders: ${e.message}")
            throw e
        }
    }

    /**
     * 读取本地订单：按 ID 去重并剔除无效订单，有变化时回写文件
     */
    suspend fun getOrders(): List<Order> = withContext(Dispatchers.IO) {
        // Takes the lock because cleaning may rewrite orders.json, and that rewrite must not
        // interleave with saveOrder or updateOrderSyncStatus.
        ordersMutex.withLock { readCleanedOrders() }
    }

    // 调用方须已持有 ordersMutex
    private suspend fun readCleanedOrders(): List<Order> = withContext(Dispatchers.IO) {
        // A read error counts as no orders and nothing is written back, so a corrupt file stays in
        // place for saveOrder to rename. The kotlinx Mutex is not reentrant, so this helper must
        // never lock ordersMutex itself; its callers already hold it.
        val raw = try { readOrdersFile() } catch (e: Exception) { emptyList() }
        if (raw.isEmpty()) return@withContext emptyList()
        // 同一 ID 以最后出现的为准
        val byId = LinkedHashMap<String, Order>()
        // Assigning to an existing key of a LinkedHashMap keeps the key's first position, so each
        // id stays where it first appeared but carries its last copy: raw [A, B, A2] gives [A2,
        // B].
        for (order in raw) {
            byId[order.id] = order
        }
        // Example: raw [A, B, A2, C], where C fails isValidOrder, gives a map of 3 entries and
        // cleaned [A2, B]. The log then reports 4 → 2, with 1 duplicate and 1 removed by the
        // validity check.
        val cleaned = byId.values.filter { it.isValidOrder() }
        // The file is rewritten only when the list shrank. If that write fails, the cleaned list
        // is still returned and the same cleaning repeats on the next read.
        if (cleaned.size != raw.size) {
            try {
                File(dataDir, "orders.json").writeText(gson.toJson(cleaned))
                Log.w(
                    TAG,
                    "本地订单库已清理：${raw.size} → ${cleaned.size} 条（重复 ${raw.size - byId.size} 条、空订单 ${byId.size - cleaned.size} 条）"
                )
            } catch (e: Exception) {
                Log.e(TAG, "回写清理后的订单失败: ${e.message}")
            }
        }
        cleaned
    }

    /**
     * Orders whose upload failed are returned together with those never sent; every other sync
     * status is left out.
     */
    suspend fun getPendingOrders(): List<Order> {
        return getOrders().filter {
            it.syncStatus == SyncStatus.PENDING || it.syncStatus == SyncStatus.FAILED
        }
    }

    /**
     * Compares calendar dates formatted in the device's default time zone, since SimpleDateFormat
     * takes its zone from the default whatever the Locale. Only PAID orders count, so same-day
     * orders in any other status are left out.
     */
    suspend fun getTodayOrders(): List<Order> {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return getOrders().filter {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it.createdAt)) == today &&
                it.status == OrderStatus.PAID
        }
    }

    /**
     * Reads through the cleaning path, so this call may first rewrite the file to drop duplicates
     * and invalid orders. It then replaces the matching order's syncStatus and writes again. An
     * unknown id writes nothing, and unlike saveOrder the write has no try block, so IO errors
     * reach the caller after the lock is released.
     */
    suspend fun updateOrderSyncStatus(orderId: String, status: SyncStatus) {
        withContext(Dispatchers.IO) { ordersMutex.withLock {
            val orders = readCleanedOrders().toMutableList()
            val index = orders.indexOfFirst { it.id == orderId }
            if (index >= 0) {
                orders[index] = orders[index].copy(syncStatus = status)
                File(dataDir, "orders.json").writeText(gson.toJson(orders))
            }
        } }
    }

    // ============ 挂单 ============

    suspend fun saveSuspendedOrder(order: Order): Int = withContext(Dispatchers.IO) {
        // Suspended orders live in their own file, separate from orders.json and outside
        // ordersMutex. The stored copy always gets status SUSPENDED and a fresh updatedAt,
        // whatever the caller passed, and it replaces any entry with the same id.
        try {
            val list = getSuspendedOrders().toMutableList()
            val suspended = order.copy(
                status = OrderStatus.SUSPENDED,
                updatedAt = System.currentTimeMillis()
            )
            val index = list.indexOfFirst { it.id == suspended.id }
            if (index >= 0) {
                list[index] = suspended
            } else {
                list.add(suspended)
            }
            File(dataDir, "suspended.json").writeText(gson.toJson(list))
            Log.d(TAG, "Suspended order saved: ${order.orderNo}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save suspended order: ${e.message}")
        }
    }

    /**
     * Errors give an empty list without logging. So after a read failure, saveSuspendedOrder
     * writes a file that holds only its new order.
     */
    suspend fun getSuspendedOrders(): List<Order> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "suspended.json")
            if (file.exists()) {
                val type = object : TypeToken<List<Order>>() {}.type
                gson.fromJson<List<Order>>(file.readText(), type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Stamps backup names to the minute, so two backups made in the same minute share a name and
     * the second overwrites the first.
     */
    private val backupSdf = SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA)

    /**
     * 自动保存配置时间戳文件到 Download/SelvoLix/
     * 文件名：selvolix_config_yyyyMMdd_HHmm.json
     */
    suspend fun saveConfigToDownload(json: String) = withContext(Dispatchers.IO) {
        try {
            // A save at 14:07 writes selvolix_config_<yyyyMMdd>_1407.json into the SelvoLix
            // folder. Cleanup runs only after a successful write; a failed write is logged and
            // leaves older backups in place.
            val timestamp = backupSdf.format(Date())
            val file = File(downloadDir, "selvolix_config_$timestamp.json")
            file.writeText(json)
            Log.d(TAG, "自动备份已保存: ${file.absolutePath}")
            // 清理旧备份，只保留最新 3 个
            cleanupOldConfigBackups(3)
        } catch (e: Exception) {
            Log.e(TAG, "自动备份到 Download 失败: ${e.message}")
        }
    }

    /**
     * 扫描 Download/SelvoLix/ 中的 selvolix_config_*.json，按修改时间降序
     */
    suspend fun listDownloadConfigFiles(): List<File> = withContext(Dispatchers.IO) {
        // listFiles returns null when the folder cannot be listed, and that becomes an empty list.
        // Files are ordered by modification time, not by the stamp in the name, so an older backup
        // copied in later sorts first.
        downloadDir.listFiles { f -> f.name.startsWith("selvolix_config_") && f.name.endsWith(".json") }
            ?.toList()
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /**
     * 从 Download/SelvoLix/ 恢复配置
     */
    suspend fun restoreFromDownloadConfig(file: File): Result<Map<String, String?>> = withContext(Dispatchers.IO) {
        // The whole file must parse as a JSON object mapping keys to strings. A file that parses
        // to null, such as an empty one, fails with its own message, and any Gson or IO exception
        // is returned as the failure. The result is filtered to CONFIG_KEYS and only returned;
        // nothing is written to SharedPreferences here.
        try {
            val json = file.readText()
            val type = object : TypeToken<Map<String, String?>>() {}.type
            val map = gson.fromJson<Map<String, String?>>(json, type)
                ?: return@withContext Result.failure(Exception("配置文件解析失败"))
            val filtered = filterConfigKeys(map)
            Log.d(TAG, "从 ${file.name} 恢复 ${filtered.size} 项配置")
            Result.success(filtered)
        } catch (e: Exception) {
            Log.e(TAG, "恢复失败: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 保留最新 N 份备份，删除其余
     */
    private fun cleanupOldConfigBackups(keepCount: Int) {
        // Uses the same name filter as listDownloadConfigFiles and returns without deleting when
        // the folder cannot be listed. With five backups and keepCount 3, the two with the oldest
        // lastModified are deleted; a failed delete is only logged.
        val files = downloadDir.listFiles { f ->
            f.name.startsWith("selvolix_config_") && f.name.endsWith(".json")
        }?.sortedByDescending { it.lastModified() } ?: return
        if (files.size <= keepCount) return
        files.drop(keepCount).forEach { old ->
            if (old.delete()) Log.d(TAG, "已删除旧备份: ${old.name}")
            else Log.w(TAG, "删除旧备份失败: ${old.name}")
        }
    }

    // SharedPreferences keys to include in config export
    private val CONFIG_KEYS = listOf(
        "printer_address", "printer_name",
        "scale_address", "scale_name",
        "last_category_id",
        "app_lang", "scale_brand_override", "scale_protocol_manual",
        "theme_mode", "keep_screen_on"
    )

    /**
     * 将配置 JSON 写入系统下载目录 (Download/)，用户可直接访问
     * @return 写入的文件，失败返回 null
     */
    suspend fun writeConfigToDownload(
        jsonString: String,
        fileName: String = "selvolix_config_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(Date())}.json"
    ): File? = withContext(Dispatchers.IO) {
        // The default fileName is built at call time, to the minute. The file goes to the root of
        // the public Downloads directory, not the SelvoLix folder, so listDownloadConfigFiles and
        // the three-file cleanup never see it. A null Downloads directory sends the write straight
        // to dataDir. An exception on the first write triggers one retry in dataDir, and null
        // comes back only when both writes fail.
        try {
            // 优先使用外部存储公共 Download 目录
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(dir ?: dataDir, fileName)
            file.writeText(jsonString)
            file
        } catch (e: Exception) {
            Log.e(TAG, "写入 Download 失败: ${e.message}")
            // 降级：尝试数据目录
            try {
                val file = File(dataDir, fileName)
                file.writeText(jsonString)
                file
            } catch (e2: Exception) {
                Log.e(TAG, "降级写入也失败: ${e2.message}")
                null
            }
        }
    }
    suspend fun readConfigFileContent(file: File): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The check up front yields a failure that names the absolute path. A later read error
            // is wrapped in a new Exception that keeps only the message.
            if (!file.exists() || !file.canRead()) {
                return@withContext Result.failure(Exception("文件不存在或无法读取: ${file.absolutePath}"))
            }
            val content = file.readText()
            Result.success(content)
        } catch (e: Exception) {
            Result.failure(Exception("读取失败: ${e.message}"))
        }
    }

    /**
     * 从配置JSON中提取需要导入的键值对（过滤掉非业务字段）
     * @return 要写入SharedPreferences的键值对列表
     */
    fun filterConfigKeys(map: Map<String, String?>): Map<String, String?> {
        // Example: {"printer_name": "P1", "foo": "x"} returns only printer_name. Values, including
        // nulls, pass through unchanged.
        return map.filterKeys { it in CONFIG_KEYS }
    }

    /**
     * Removes entries whose id or suspendId equals the argument, so either identifier deletes the
     * order. The file is rewritten even when nothing matched. Because getSuspendedOrders turns
     * read errors into an empty list, an unreadable file is replaced by an empty one; write errors
     * reach the caller.
     */
    suspend fun deleteSuspendedOrder(orderId: String) = withContext(Dispatchers.IO) {
        val allOrders = getSuspendedOrders().toMutableList()
        allOrders.removeAll { it.id == orderId || it.suspendId == orderId }
        val file = File(dataDir, "suspended.json")
        file.writeText(gson.toJson(allOrders))
    }

    suspend fun saveBranch(branch: Branch) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "branch.json")
            // Stores a single object, not a list; a failed write is only logged.
            file.writeText(gson.toJson(branch))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save branch: ${e.message}")
        }
    }

    /**
     * A missing file or any read or parse error returns null, without logging.
     */
    suspend fun getBranch(): Branch? = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "branch.json")
            if (file.exists()) {
                val json = file.readText()
                gson.fromJson(json, Branch::class.java)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun saveSettings(settings: CashierSettings) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "settings.json")
            // Overwrites the whole settings file; getSettings applies its migration and override
            // when it reads the file back.
            file.writeText(gson.toJson(settings))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save settings: ${e.message}")
        }
    }

    suspend fun getSettings(): CashierSettings = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "settings.json")
            if (file.exists()) {
                val json = file.readText()
                // Migrate roundingType YUAN to AUTO
                val migratedJson = json.replace("\"roundingType\":\"YUAN\"", "\"roundingType\":\"AUTO\"")
                // An empty file parses to null, so the copy below throws and the catch returns
                // default settings.
                val loaded = gson.fromJson(migratedJson, CashierSettings::class.java)
                // Whatever was stored, the returned settings always have autoPrintReceipt set to
                // true; the other two named fields keep their loaded values.
                loaded.copy(
                    receiptPrinterEnabled = loaded.receiptPrinterEnabled,
                    autoPrintReceipt = true,
                    cashDrawerEnabled = loaded.cashDrawerEnabled
                )
            } else CashierSettings()
        } catch (e: Exception) {
            CashierSettings()
        }
    }

    suspend fun saveAdContents(ads: List<AdContent>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "ads.json")
            file.writeText(gson.toJson(ads))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save ads: ${e.message}")
        }
    }

    /**
     * A missing file, null content or a parse error give an empty list, without logging.
     */
    suspend fun getAdContents(): List<AdContent> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "ads.json")
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<MutableList<AdContent>>() {}.type
                gson.fromJson<MutableList<AdContent>>(json, type) ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getActiveAds(): List<AdContent> {
        val now = System.currentTimeMillis()
        // Uses the same inclusive window as promotions and sorts by priority, highest first. The
        // sort is stable, so ads with equal priority keep their file order.
        return getAdContents().filter {
            it.status == AdStatus.ACTIVE &&
            it.validFrom <= now &&
            it.validTo >= now
        }.sortedByDescending { it.priority }
    }

    fun setOfflineMode(offline: Boolean) {
        // apply writes in the background, but SharedPreferences updates its in-memory copy at
        // once, so isOfflineMode sees the new value right away.
        prefs.edit().putBoolean("offline_mode", offline).apply()
    }

    /**
     * Returns false until the flag is set for the first time.
     */
    fun isOfflineMode(): Boolean = prefs.getBoolean("offline_mode", false)

    /**
     * A value of 0 means no sync time has been recorded yet.
     */
    fun getLastSyncTime(): Long = prefs.getLong("last_sync_time", 0L)

    fun updateLastSyncTime() {
        prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).apply()
    }

    /**
     * Each value is in epoch milliseconds, or 0 if that key was never written. "lastSync" is the
     * global stamp set by updateLastSyncTime, separate from the per-data stamps the save methods
     * write.
     */
    fun getSyncStatus(): Map<String, Long> = mapOf(
        "products" to prefs.getLong("last_sync_products", 0L),
        "members" to prefs.getLong("last_sync_members", 0L),
        "coupons" to prefs.getLong("last_sync_coupons", 0L),
        "promotions" to prefs.getLong("last_sync_promotions", 0L),
        "orders" to prefs.getLong("last_sync_orders", 0L),
        "lastSync" to prefs.getLong("last_sync_time", 0L)
    )

    suspend fun cleanupOldData(daysToKeep: Int = 30): Int = withContext(Dispatchers.IO) {
        // Only payments.json is pruned, and the returned count is the number of payment entries
        // removed. Example: daysToKeep 30 gives a cutoff of now minus 2,592,000,000 ms.
        val cutoff = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000L)
        var deleted = 0

        // Drop payment entries older than the cutoff
        val paymentsFile = File(dataDir, "payments.json")
        if (paymentsFile.exists()) {
            val json = paymentsFile.readText()
            val type = object : TypeToken<MutableMap<String, Map<String, Any>>>() {}.type
            val payments: MutableMap<String, Map<String, Any>> = gson.fromJson<MutableMap<String, Map<String, Any>>>(json, type) ?: mutableMapOf()
            // Gson reads untyped JSON numbers as Double, which is why the value is cast to Number.
            // An entry without a numeric timestamp counts as 0 and is dropped, and so is an entry
            // exactly at the cutoff.
            val filtered = payments.filter { (_, v) -> (v["timestamp"] as? Number)?.toLong() ?: 0L > cutoff }
            deleted += payments.size - filtered.size
            // The file is rewritten even when nothing was removed; read and parse errors are not
            // caught and reach the caller.
            paymentsFile.writeText(gson.toJson(filtered))
        }

        deleted
    }

    // ==================== Receipt Templates ====================

    suspend fun saveReceiptTemplates(templates: List<ReceiptTemplate>): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "receipt_templates.json")
                // Replaces the whole template list; the separately stored selected template is not
                // touched.
                file.writeText(gson.toJson(templates))
                Log.d(TAG, "Saved ${templates.size} receipt templates")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save receipt templates: ${e.message}")
            }
        }
    }


    // ============== 小票模板 ==============

    suspend fun getReceiptTemplates(): List<ReceiptTemplate> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "receipt_templates.json")
            if (file.exists()) {
                val type = object : TypeToken<List<ReceiptTemplate>>() {}.type
                gson.fromJson(file.readText(), type) ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get receipt templates: ${e.message}")
            emptyList()
        }
    }

    /**
     * The selected template is kept as a full copy in its own file, so a later
     * saveReceiptTemplates with an edited version does not change it.
     */
    suspend fun getSelectedReceiptTemplate(): ReceiptTemplate? = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "selected_receipt_template.json")
            if (file.exists()) {
                gson.fromJson(file.readText(), ReceiptTemplate::class.java)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get selected receipt template: ${e.message}")
            null
        }
    }

    suspend fun saveSelectedReceiptTemplate(template: ReceiptTemplate) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "selected_receipt_template.json")
            file.writeText(gson.toJson(template))
            Log.d(TAG, "Selected receipt template saved: ${template.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save selected receipt template: ${e.message}")
        }
    }

    // ============== 标签模板 ==============

    suspend fun saveLabelTemplates(templates: List<LabelTemplate>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "label_templates.json")
            file.writeText(gson.toJson(templates))
            Log.d(TAG, "Saved ${templates.size} label templates")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save label templates: ${e.message}")
        }
    }

    suspend fun getLabelTemplates(): List<LabelTemplate> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "label_templates.json")
            if (file.exists()) {
                val type = object : TypeToken<List<LabelTemplate>>() {}.type
                gson.fromJson(file.readText(), type) ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get label templates: ${e.message}")
            emptyList()
        }
    }

    suspend fun getSelectedLabelTemplate(): LabelTemplate? = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "selected_label_template.json")
            if (file.exists()) {
                gson.fromJson(file.readText(), LabelTemplate::class.java)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get selected label template: ${e.message}")
            null
        }
    }

    suspend fun saveSelectedLabelTemplate(template: LabelTemplate) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "selected_label_template.json")
            file.writeText(gson.toJson(template))
            Log.d(TAG, "Selected label template saved: ${template.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save selected label template: ${e.message}")
        }
    }

    // ============== 默认模板 ==============

    suspend fun getDefaultReceiptTemplate(): ReceiptTemplate {
        // Fallback order: the selected template, then the first stored template flagged isDefault,
        // then the built-in template below. The built-in one is returned but never saved.
        val selected = getSelectedReceiptTemplate()
        if (selected != null) return selected
        return getReceiptTemplates().find { it.isDefault } ?: createDefaultReceiptTemplate()
    }

    /**
     * A selected template is used only when its type matches. With a BLANK_40X30 template
     * selected, a request for STANDARD_78X38 skips it and takes the first stored template of that
     * type, or else a built-in default for that type.
     */
    suspend fun getDefaultLabelTemplate(type: LabelTemplateType = LabelTemplateType.STANDARD_78X38): LabelTemplate {
        val selected = getSelectedLabelTemplate()
        if (selected != null && selected.templateType == type) return selected
        return getLabelTemplates().find { it.templateType == type } ?: createDefaultLabelTemplate(type)
    }

    suspend fun getDefaultBlankLabelTemplate(): LabelTemplate = getDefaultLabelTemplate(LabelTemplateType.BLANK_40X30)
    suspend fun getDefaultStandardLabelTemplate(): LabelTemplate = getDefaultLabelTemplate(LabelTemplateType.STANDARD_78X38)

    /**
     * Built anew on each call and never written to disk.
     */
    private fun createDefaultReceiptTemplate() = ReceiptTemplate(
        id = "default_receipt",
        name = "默认模板",
        isDefault = true,
        headerText = "示例商店",
        shopNameBold = true,
        showShopName = true,
        tableHeaderBold = true,
        showRegister = true,
        showDateTime = true,
        showOrderNo = true,
        showPayMethod = true,
        footerText = "谢谢惠顾，欢迎下次光临！",
        paperWidth = 58
    )

    private fun createDefaultLabelTemplate(type: LabelTemplateType): LabelTemplate {
        // 按 id、名称、宽、高及是否显示商品信息构建默认模板
        val base: (String, String, Int, Int, Boolean) -> LabelTemplate = { id, name, width, height, showFields ->
            LabelTemplate(
                id, name, true, type, width, height,
                showFields, showFields, false, false, false, showFields, false, false, false, false,
                barcodeType = BarcodeType.CODE128
            )
        }
        // 按 LabelTemplateType 的声明顺序选择默认模板
        return when (type.ordinal) {
            // Matching is by ordinal, not by constant name, so reordering or inserting
            // LabelTemplateType constants changes which size each type receives; ordinal 2, for
            // example, gets the 40×30 blank. Blank sizes pass false for showFields and standard
            // sizes pass true.
            0 -> base("default_blank_30x40", "空白价签 30×40mm", 30, 40, false)
            1 -> base("default_blank_32x20", "空白价签 32×20mm", 32, 20, false)
            2 -> base("default_blank_40x30", "空白价签 40×30mm", 40, 30, false)
            3 -> base("default_blank_60x40", "空白价签 60×40mm", 60, 40, false)
            4 -> base("default_std_38x70", "商品标价签 38×70mm", 38, 70, true)
            5 -> base("default_std_70x38a", "商品标价签 70×38mm(A)", 70, 38, true)
            6 -> base("default_std_70x38b", "商品标价签 70×38mm(B)", 70, 38, true)
            // Ordinals from 8 upward fall through to a 40×30 template that passes true in the same
            // slots as the standard sizes and also sets gapMm to 3, which none of the mapped sizes
            // set.
            7 -> base("default_std_78x38", "商品标价签 78×38mm", 78, 38, true)
            else -> LabelTemplate(
                "default_fallback", "默认价签模板", true, type, 40, 30,
                true, true, false, false, false, true, false, false, false, false,
                gapMm = 3,
                barcodeType = BarcodeType.CODE128
            )
        }
    }

    // 保存配送单据列表
    suspend fun saveDeliveries(deliveries: List<DeliveryOrder>) = withContext(Dispatchers.IO) {
        try {
            val dataDir = dataDir
            val file = File(dataDir, "deliveries.json")
            // Serialises the whole list and replaces the file; failures are logged and swallowed.
            val json = gson.toJson(deliveries)
            file.writeText(json)
            Log.d(TAG, "Saved ${deliveries.size} deliveries")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save deliveries: ${e.message}")
        }
    }
    
    // 获取配送单据列表
    suspend fun getDeliveries(): List<DeliveryOrder> = withContext(Dispatchers.IO) {
        try {
            val dataDir = dataDir
            val file = File(dataDir, "deliveries.json")
            // A missing file, null content or a parse error give an empty list, and the error case
            // is logged.
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<List<DeliveryOrder>>() {}.type
                gson.fromJson(json, type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get deliveries: ${e.message}")
            emptyList()
        }
    }
    
    // 添加配送单据
    suspend fun addDelivery(delivery: DeliveryOrder) {
        // Appends without checking ids, so adding the same delivery twice stores two entries, and
        // updateDeliveryStatus then changes only the first one.
        val deliveries = getDeliveries().toMutableList()
        deliveries.add(delivery)
        saveDeliveries(deliveries)
    }
    
    // 更新配送单据状态
    suspend fun updateDeliveryStatus(deliveryId: String, status: DeliveryStatus) {
        val deliveries = getDeliveries().toMutableList()
        val index = deliveries.indexOfFirst { it.id == deliveryId }
        if (index >= 0) {
            val existing = deliveries[index]
            // deliveredAt becomes the current time only for DELIVERED and null for any other
            // status, so moving an order back out of DELIVERED erases its time. An unknown id
            // writes nothing.
            deliveries[index] = existing.copy(
                status = status,
                deliveredAt = if (status == DeliveryStatus.DELIVERED) {
                    System.currentTimeMillis()
                } else {
                    null
                }
            )
            saveDeliveries(deliveries)
        }
    }
    
    // 删除配送单据
    suspend fun deleteDelivery(deliveryId: String) {
        val deliveries = getDeliveries().toMutableList()
        // Removes every entry with that id and rewrites the file even if none matched.
        deliveries.removeAll { it.id == deliveryId }
        saveDeliveries(deliveries)
    }
    
    // 保存会员
    suspend fun saveMember(member: Member): Int {
        // Upserts by id through saveMembers, so a local member edit also stamps the members sync
        // time.
        return withContext(Dispatchers.IO) {
            val members = getMembers().toMutableList()
            val existingIndex = members.indexOfFirst { it.id == member.id }
            if (existingIndex >= 0) {
                members[existingIndex] = member
            } else {
                members.add(member)
            }
            saveMembers(members)
        }
    }
    
    // 根据ID获取会员
    suspend fun getMemberById(memberId: String): Member? = withContext(Dispatchers.IO) {
        // Each call parses the whole members file.
        getMembers().find { it.id == memberId }
    }
    

    // ================= 积分记录 =================

    suspend fun savePointsRecord(record: PointsRecord) = withContext(Dispatchers.IO) {
        try {
            // The file holds the records of all members, so the whole list is kept
            val file = File(dataDir, "points_records.json")
            val type = object : TypeToken<List<PointsRecord>>() {}.type
            val records: MutableList<PointsRecord> =
                if (file.exists()) (gson.fromJson<List<PointsRecord>>(file.readText(), type) ?: emptyList()).toMutableList()
                else mutableListOf()
            // Inserting at index 0 keeps the file newest first, so getPointsRecords can take its
            // first entries as the latest. An unreadable file throws into the catch, which drops
            // the record and leaves the file as it was.
            records.add(0, record)
            file.writeText(gson.toJson(records))
            Log.d(TAG, "Points record saved for member: ${record.memberId}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save points record: ${e.message}")
        }
    }

    /**
     * Filters by member before applying the limit: with 80 records for one member and the default
     * limit of 50, the 50 newest are returned.
     */
    suspend fun getPointsRecords(memberId: String, limit: Int = 50): List<PointsRecord> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "points_records.json")
            if (file.exists()) {
                val type = object : TypeToken<List<PointsRecord>>() {}.type
                val records: List<PointsRecord> = gson.fromJson(file.readText(), type) ?: emptyList()
                records.filter { it.memberId == memberId }.take(limit)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get points records: ${e.message}")
            emptyList()
        }
    }

    // ================= 余额记录 =================

    suspend fun saveBalanceRecord(record: BalanceRecord) = withContext(Dispatchers.IO) {
        try {
            // The file holds the records of all members, so the whole list is kept
            val file = File(dataDir, "balance_records.json")
            val type = object : TypeToken<List<BalanceRecord>>() {}.type
            val records: MutableList<BalanceRecord> =
                if (file.exists()) (gson.fromJson<List<BalanceRecord>>(file.readText(), type) ?: emptyList()).toMutableList()
                else mutableListOf()
            // Newest first, as in points records; a parse error drops the new record and leaves
            // the file unchanged.
            records.add(0, record)
            file.writeText(gson.toJson(records))
            Log.d(TAG, "Balance record saved for member: ${record.memberId}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save balance record: ${e.message}")
        }
    }

    /**
     * Returns up to limit records for the member, newest first, because saveBalanceRecord inserts
     * at the front.
     */
    suspend fun getBalanceRecords(memberId: String, limit: Int = 50): List<BalanceRecord> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "balance_records.json")
            if (file.exists()) {
                val type = object : TypeToken<List<BalanceRecord>>() {}.type
                val records: List<BalanceRecord> = gson.fromJson(file.readText(), type) ?: emptyList()
                records.filter { it.memberId == memberId }.take(limit)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get balance records: ${e.message}")
            emptyList()
        }
    }

    // ================= 优惠券模板 =================

    suspend fun saveCouponTemplates(templates: List<CouponTemplate>) = withContext(Dispatchers.IO) {
        try {
            // Replaces the whole template list in one write; errors are logged.
            File(dataDir, "coupon_templates.json").writeText(gson.toJson(templates))
            Log.d(TAG, "Saved ${templates.size} coupon templates")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save coupon templates: ${e.message}")
        }
    }

    suspend fun getCouponTemplates(): List<CouponTemplate> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "coupon_templates.json")
            if (file.exists()) {
                val type = object : TypeToken<List<CouponTemplate>>() {}.type
                // A missing file, null content or a parse error give an empty list, and the error
                // case is logged.
                gson.fromJson(file.readText(), type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get coupon templates: ${e.message}")
            emptyList()
        }
    }

    // ================= 会员优惠券 =================

    suspend fun saveMemberCoupon(coupon: MemberCoupon) = withContext(Dispatchers.IO) {
        try {
            // The file holds every member's coupons, so all of them are read and written back
            val file = File(dataDir, "member_coupons.json")
            val type = object : TypeToken<List<MemberCoupon>>() {}.type
            // A missing file or null content becomes an empty list, while a parse error goes to
            // the catch and nothing is written. The coupon replaces the entry with the same id or
            // is appended, and saveAllMemberCoupons writes the full list and logs its own write
            // failures.
            val coupons = (if (file.exists()) gson.fromJson<List<MemberCoupon>>(file.readText(), type) else null).orEmpty().toMutableList()
            val existingIndex = coupons.indexOfFirst { it.id == coupon.id }
            if (existingIndex >= 0) {
                coupons[existingIndex] = coupon
            } else {
                coupons.add(coupon)
            }
            saveAllMemberCoupons(coupons)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save member coupon: ${e.message}")
        }
    }


    private suspend fun saveAllMemberCoupons(coupons: List<MemberCoupon>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "member_coupons.json")
            file.writeText(gson.toJson(coupons))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save all member coupons: ${e.message}")
        }
    }

    // ========== 会员卡券 ==========

    suspend fun getMemberCoupons(memberId: String): List<MemberCoupon> {
        // Returns the member's coupons in file order, with no filtering by status or expiry.
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "member_coupons.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<MemberCoupon>>() {}.type
                    val coupons: List<MemberCoupon> = gson.fromJson(file.readText(), type) ?: emptyList()
                    coupons.filter { it.memberId == memberId }
                } else {
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get member coupons: ${e.message}")
                emptyList()
            }
        }
    }

    /**
     * Exact, case-sensitive match on code; if codes repeat, the first one in the file wins.
     */
    suspend fun getMemberCouponByCode(code: String): MemberCoupon? {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "member_coupons.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<MemberCoupon>>() {}.type
                    val coupons: List<MemberCoupon> = gson.fromJson(file.readText(), type) ?: emptyList()
                    coupons.find { it.code == code }
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get coupon by code: ${e.message}")
                null
            }
        }
    }

    suspend fun saveCouponDistribution(distribution: CouponDistribution): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "coupon_distributions.json")
                val distributions = if (file.exists()) {
                    val type = object : TypeToken<List<CouponDistribution>>() {}.type
                    gson.fromJson<List<CouponDistribution>>(file.readText(), type)?.toMutableList()
                        ?: mutableListOf<CouponDistribution>()
                } else {
                    mutableListOf<CouponDistribution>()
                }
                // Distributions are appended at the end, while redemptions go in at the front. A
                // parse error skips the write, so the new entry is lost and the file stays as it
                // was.
                distributions.add(distribution)
                file.writeText(gson.toJson(distributions))
                Log.d(TAG, "Coupon distribution saved: ${distribution.code}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save coupon distribution: ${e.message}")
            }
        }
    }

    suspend fun saveCouponRedemption(redemption: CouponRedemption): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "coupon_redemptions.json")
                // A missing file or null content starts a new list; a parse error goes to the
                // catch and the redemption is not stored.
                val redemptions = if (file.exists()) {
                    val type = object : TypeToken<List<CouponRedemption>>() {}.type
                    gson.fromJson<List<CouponRedemption>>(file.readText(), type)?.toMutableList()
                        ?: mutableListOf<CouponRedemption>()
                } else {
                    mutableListOf<CouponRedemption>()
                }
                // Newest redemption first
                redemptions.add(0, redemption)
                file.writeText(gson.toJson(redemptions))
                Log.d(TAG, "Coupon redemption saved: ${redemption.couponCode}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save coupon redemption: ${e.message}")
            }
        }
    }

    /**
     * Counts this member's redemptions whose createdAt falls on today's date in the device time
     * zone. A template matches when the coupon code starts with its id, so "T1" counts codes such
     * as "T1-0001" and also every code that begins with "T10".
     */
    suspend fun getTodayRedeemedCount(memberId: String, couponTemplateId: String): Int {
        return withContext(Dispatchers.IO) {
            try {
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                    .format(java.util.Date())
                val file = File(dataDir, "coupon_redemptions.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<CouponRedemption>>() {}.type
                    val redemptions: List<CouponRedemption> = gson.fromJson(file.readText(), type) ?: emptyList()
                    redemptions.count {
                        it.memberId == memberId &&
                        it.couponCode.startsWith(couponTemplateId) &&
                        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                            .format(java.util.Date(it.createdAt)) == today
                    }
                } else {
                    0
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get today redeemed count: ${e.message}")
                0
            }
        }
    }

    /**
     * Uses the same prefix rule as getTodayRedeemedCount but no date filter; a parse error returns
     * 0.
     */
    suspend fun getTotalRedeemedCount(memberId: String, couponTemplateId: String): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "coupon_redemptions.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<CouponRedemption>>() {}.type
                    val redemptions: List<CouponRedemption> = gson.fromJson(file.readText(), type) ?: emptyList()
                    redemptions.count {
                        it.memberId == memberId && it.couponCode.startsWith(couponTemplateId)
                    }
                } else {
                    0
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get total redeemed count: ${e.message}")
                0
            }
        }
    }

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        /**
         * Many methods spell their file names and prefs keys as literals rather than using these
         * constants, so changing a constant alone affects only the places that reference it, such
         * as products and members.
         */
        const val FILE_PRODUCTS = "products.json"
        const val FILE_MEMBERS = "members.json"
        const val FILE_ORDERS = "orders.json"
        const val FILE_SUSPENDED = "suspended.json"
        const val FILE_SETTINGS = "settings.json"
        const val FILE_ADS = "ads.json"            // 广告配置
        const val FILE_LABEL_TEMPLATES = "label_templates.json"  // 标签模板
        const val FILE_RECEIPT_TEMPLATES = "receipt_templates.json"  // 小票模板
        const val FILE_SELECTED_LABEL_TEMPLATE = "selected_label_template.json"  // 当前选中标签模板
        const val FILE_SELECTED_RECEIPT_TEMPLATE = "selected_receipt_template.json"  // 当前选中小票模板
        const val FILE_BALANCE_RECORDS = "balance_records.json"  // 储值充值记录
        const val FILE_DELIVERIES = "deliveries.json"  // 离线送货单
        const val KEY_LAST_SYNC_PRODUCTS = "last_sync_products"
        const val KEY_LAST_SYNC_MEMBERS = "last_sync_members"
        const val KEY_LAST_SYNC_ORDERS = "last_sync_orders"
        const val KEY_LAST_SYNC_PROMOTIONS = "last_sync_promotions"
        const val KEY_PROMOTIONS_DISABLED = "promotions_disabled"
        const val KEY_LAST_SYNC_COUPONS = "last_sync_coupons"
        const val KEY_LAST_SYNC_TIME = "last_sync_time"
        const val KEY_OFFLINE_MODE = "offline_mode"

        const val FILE_PROMOTIONS = "promotions.json"
        const val FILE_COUPONS = "coupons.json"              // 优惠券种定义
        const val FILE_COUPON_TEMPLATES = "coupon_templates.json" // 券模板缓存
        const val FILE_COUPON_DISTRIBUTIONS = "coupon_distributions.json" // 待确认发行
        const val FILE_COUPON_REDEMPTIONS = "coupon_redemptions.json" // 待补传兑换核销
        const val FILE_BRANCH = "branch.json"            // 门店信息缓存
        const val FILE_POINTS_RECORDS = "points_records.json"  // 积分流水
        const val FILE_MEMBER_COUPONS = "member_coupons.json"  // 会员领券日志

        /**
         * Double-checked locking: the second check inside synchronized stops two threads from both
         * building an instance. Storing the application context keeps no Activity alive for the
         * life of the process.
         */
        fun getInstance(context: Context): OfflineRepository {
            return instance ?: synchronized(this) {
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
