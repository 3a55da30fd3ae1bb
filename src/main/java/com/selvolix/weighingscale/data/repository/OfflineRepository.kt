package com.selvolix.weighingscale.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.Product
import java.io.File
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineRepository(private val context: Context) {

    // 缓存商品列表与条码索引，避免每次扫码都重新读盘+反序列化
    @Volatile private var barcodeMapCache: Map<String, Product>? = null
    @Volatile private var productsCache: List<Product>? = null

    private val TAG = "OfflineRepository"
    // 注册自定义适配器，确保所有 String? 字段在反序列化时如果为 null，则自动转换为 ""
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(NonNullStringAdapterFactory())
        .create()

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("offline_data", Context.MODE_PRIVATE)
    }

    private val dataDir: File by lazy {
        File(context.filesDir, "offline_data").also { it.mkdirs() }
    }

    suspend fun saveProducts(products: List<Product>) = withContext(Dispatchers.IO) {
        saveProductsInternal(products)
    }

    private fun saveProductsInternal(products: List<Product>) {
        try {
            val file = File(dataDir, FILE_PRODUCTS)
            file.writeText(gson.toJson(products))
            prefs.edit().putLong(KEY_LAST_SYNC_PRODUCTS, System.currentTimeMillis()).apply()
            // 缓存更新：后续 getProducts/条码查找直接命中内存，无需再读盘反序列化
            productsCache = products
            // Dropped rather than rebuilt, so the next barcode lookup rebuilds the index from the
            // new list.
            barcodeMapCache = null  // 清空条码索引缓存
            Log.d(TAG, "Saved ${products.size} products")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save products: ${e.message}")
        }
    }

    // 同步版本
    fun saveProductsSync(products: List<Product>) {
        // Blocking file I/O runs on the caller's thread.
        saveProductsInternal(products)
    }

    /**
     * An empty list from a missing or unreadable file is cached too, so the disk is not read again
     * until a save replaces it.
     */
    suspend fun getProducts(): List<Product> = withContext(Dispatchers.IO) {
        // 先走内存缓存，缓存为空时再读盘
        productsCache ?: readProductsFromDisk().also { productsCache = it }
    }

    private fun readProductsFromDisk(): List<Product> {
        return try {
            val file = File(dataDir, FILE_PRODUCTS)
            if (file.exists()) {
                val type: Type = object : TypeToken<List<Product>>() {}.type
                val list: List<Product> = gson.fromJson(file.readText(), type) ?: emptyList()
                // Gson can leave null in non-null Kotlin fields. These three are forced to "" so
                // callers and the index never see null.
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
    private fun buildBarcodeMap(): Map<String, Product> {
        // Shares the product cache with getProducts, so the index and the list come from the same
        // data.
        val products = productsCache ?: readProductsFromDisk().also { productsCache = it }
        // Sized for up to two keys per product.
        val map = HashMap<String, Product>(products.size * 2)
        for (p in products) {
            val bc = p.barcode
            if (bc.isNullOrBlank()) continue
            val trimmed = bc.trim()
            if (trimmed.isEmpty()) continue
            // 1. 精确键
            if (!map.containsKey(trimmed)) map[trimmed] = p
            // 2. 去前导零键
            val noLeadingZero = trimmed.trimStart('0')
            // A barcode made only of zeros strips to "", which is never registered. Whichever
            // product registers a key first keeps it, so a later product whose exact barcode
            // equals an earlier stripped key is not reachable by that key.
            if (noLeadingZero.isNotEmpty() && !map.containsKey(noLeadingZero)) {
                map[noLeadingZero] = p
            }
        }
        return map
    }

    suspend fun getProductByBarcode(barcode: String): Product? = withContext(Dispatchers.IO) {
        val map = barcodeMapCache ?: buildBarcodeMap().also { barcodeMapCache = it }
        val key = barcode.trim()
        // Tries the trimmed input first, then the same input without leading zeros. For example,
        // "00123" finds a product stored as "123". All-zero input strips to "" and returns null.
        map[key] ?: key.trimStart('0').takeIf { it.isNotEmpty() }?.let { map[it] }
    }

    suspend fun updateProductStock(productId: String, quantity: Int) = withContext(Dispatchers.IO) {
        val products = getProducts().toMutableList()
        val index = products.indexOfFirst { it.id == productId }
        if (index >= 0) {
            val current = products[index]
            // Stock never drops below zero. Stock 3 with quantity 5 gives 0, and a negative
            // quantity raises stock.
            val newStock = (current.stock - quantity).coerceAtLeast(0)
            products[index] = current.copy(stock = newStock, updatedAt = System.currentTimeMillis())
            // Rewrites the whole file and refreshes the caches, which resets the barcode index.
            saveProducts(products)
        }
    }

    // ==================== 会员数据 ====================

    suspend fun saveMembers(members: List<Member>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, FILE_MEMBERS)
            file.writeText(gson.toJson(members))
            prefs.edit().putLong(KEY_LAST_SYNC_MEMBERS, System.currentTimeMillis()).apply()
            Log.d(TAG, "Saved ${members.size} members")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save members: ${e.message}")
        }
    }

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

    suspend fun searchMember(query: String): Member? = withContext(Dispatchers.IO) {
        val q = query.trim()
        // Reads the file on every call, with no cache. Matches the phone or the id exactly, and
        // the first match in file order wins.
        getMembers().firstOrNull { it.phone == q || it.id == q }
    }

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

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

        fun getInstance(context: Context): OfflineRepository {
            return instance ?: synchronized(this) {
                // The second null check inside the lock keeps two threads from each creating an
                // instance. The application context is kept so no Activity is held.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
