/*
 * Keeps product stock in the offline repository up to date and derives alerts, summaries and
 * purchase suggestions from it. A stock change reads the whole product list, replaces one product
 * (or several in a batch) and saves the list back. Single-product changes also add a change record
 * to a JSON file in the offline_data folder. Every change then rebuilds the alert and low-stock
 * StateFlows by rescanning the products. One mutex serialises these read-modify-write cycles so
 * concurrent changes do not overwrite each other. The summary, ABC analysis and purchase
 * suggestions are computed from the current product and order lists without taking the lock.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductStatus
import com.selvolix.weighingscale.data.model.StockAlert
import com.selvolix.weighingscale.data.model.StockAlertType
import com.selvolix.weighingscale.data.model.StockChangeType
import com.selvolix.weighingscale.data.model.StockRecord
import com.selvolix.weighingscale.data.repository.OfflineRepository

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val TAG = "InventoryService"

/**
 * 库存预警与管理服务
 * 实现：库存预警、批量库存更新、入库管理、出库管理
 */
class InventoryService private constructor(private val context: Context) {

    private val repository = OfflineRepository.getInstance(context)

    // Serialises read-modify-write of the product list across stock changes; held on the IO
    // thread only, so a release never waits for the caller's thread.
    private val stockMutex = Mutex()

    /**
     * Resolved and created on first use, so the stock record file can be written even before
     * anything else has made the folder.
     */
    private val dataDir: File by lazy {
        File(context.filesDir, "offline_data").apply { mkdirs() }
    }

    // 库存预警
    private val _alerts = MutableStateFlow<List<StockAlert>>(emptyList())
    /**
     * Rebuilt whole by checkAllAlerts; between rebuilds, only markAlertAsRead and clearReadAlerts
     * change it.
     */
    val alerts: StateFlow<List<StockAlert>> = _alerts

    // 低库存商品列表
    private val _lowStockProducts = MutableStateFlow<List<Product>>(emptyList())
    /**
     * Holds low-stock products only; an out-of-stock product gets an alert but is not added here.
     */
    val lowStockProducts: StateFlow<List<Product>> = _lowStockProducts

    companion object {
        private var instance: InventoryService? = null

        /**
         * Double-checked creation on the application context, so the one instance does not hold
         * any Activity.
         */
        fun getInstance(context: Context): InventoryService {
            return instance ?: synchronized(this) {
                instance ?: InventoryService(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Fills the alert flows once; until this or a stock change runs, they stay empty.
     */
    suspend fun initialize() {
        checkAllAlerts()
    }

    /**
     * 检查所有库存预警
     */
    suspend fun checkAllAlerts(): Int {
        // Non-active products are skipped. Out-of-stock and low-stock exclude each other, with
        // out-of-stock taking precedence. Expiring and expired are checked independently, so one
        // product can produce up to three alerts. Example: an active product that is out of stock
        // and expired gives an OUT_OF_STOCK alert with threshold 0 plus an EXPIRED alert, and is
        // not put on the low-stock list.
        return withContext(Dispatchers.IO) {
            val products = repository.getProducts()
            val alerts = mutableListOf<StockAlert>()
            val lowStock = mutableListOf<Product>()

            products.forEach { product ->
                if (product.status != ProductStatus.ACTIVE) return@forEach

                // 检查缺货
                if (product.isOutOfStock) {
                    alerts.add(createAlert(product, StockAlertType.OUT_OF_STOCK, product.stock, 0))
                }
                // 检查库存不足
                else if (product.isLowStock) {
                    alerts.add(createAlert(product, StockAlertType.LOW_STOCK, product.stock, product.safeStock))
                    lowStock.add(product)
                }

                // 检查过期预警
                if (product.isExpiringSoon) {
                    alerts.add(createAlert(product, StockAlertType.EXPIRING_SOON, product.stock, 0, 
                        "该商品将在${product.promotionRemainingDays}天后过期"))
                }

                // 检查已过期
                if (product.isExpired) {
                    alerts.add(createAlert(product, StockAlertType.EXPIRED, product.stock, 0,
                        "该商品已过期，请及时处理"))
                }
            }

            // Both flows are replaced rather than merged, so read flags set earlier are not copied
            // onto the new alerts. Alerts are ordered newest createdAt first.
            _alerts.value = alerts.sortedByDescending { it.createdAt }
            _lowStockProducts.value = lowStock

            Log.d("InventoryService", "库存预警检查完成: ${alerts.size}条预警")
        }
    }

    /**
     * The stored message always starts with the product name, and an empty message falls back to
     * the type's default. For example, an out-of-stock alert reads "<name>: 商品已缺货".
     */
    private fun createAlert(
        product: Product,
        type: StockAlertType,
        currentStock: Int,
        threshold: Int,
        message: String = ""
    ): StockAlert {
        // The when is an exhaustive expression over StockAlertType, so adding a type forces a
        // default message to be added here.
        val defaultMessage = when (type) {
            StockAlertType.OUT_OF_STOCK -> "商品已缺货"
            StockAlertType.LOW_STOCK -> "库存不足，低于安全库存"
            StockAlertType.EXPIRING_SOON -> "商品即将过期"
            StockAlertType.EXPIRED -> "商品已过期"
            StockAlertType.OVER_STOCK -> "库存过剩"
        }

        return StockAlert(
            productId = product.id,
            productName = product.name,
            productBarcode = product.barcode,
            alertType = type,
            currentStock = currentStock,
            threshold = threshold,
            message = "${product.name}: ${message.ifEmpty { defaultMessage }}"
        )
    }

    /**
     * 扣减库存
     */
    suspend fun decreaseStock(
        productId: String,
        quantity: Int,
        weight: Double = 0.0,
        type: StockChangeType = StockChangeType.SALE,
        orderId: String? = null,
        reason: String = "",
        operatorId: String = "",
        operatorName: String = ""
    ): Result<Int> = withContext(Dispatchers.IO) {
        // The whole read, check, save and record sequence runs under the lock, so two sales of one
        // product cannot both pass the stock check against the same old value. Leaving via
        // return@withContext from inside withLock still unlocks, because withLock is inline and
        // releases in a finally block.
        stockMutex.withLock {
            try {
                val products = repository.getProducts().toMutableList()
                val index = products.indexOfFirst { it.id == productId }

                if (index < 0) {
                    return@withContext Result.failure(Exception("商品不存在"))
                }

                // For a weighted product with a positive weight, the deducted count is weight
                // divided by the unit weight, truncated toward zero; a non-positive unit weight is
                // treated as 1.0. Example: weight 2.5 with unit weight 0.5 deducts 5, and weight
                // 0.3 with unit weight 0.5 deducts 0. In every other case, quantity is used as
                // given.
                val product = products[index]

                // 计算实际扣减数量
                val actualQuantity = if (product.isWeighted && weight > 0) {
                    (weight / (product.weight.takeIf { it > 0.0 } ?: 1.0)).toInt()
                } else {
                    quantity
                }

                // 检查库存
                if (product.stock < actualQuantity) {
                    // Rejects before any write, so a failed check leaves products and records
                    // unchanged.
                    return@withContext Result.failure(Exception("库存不足，当前库存: ${product.stock}"))
                }

                val beforeStock = product.stock
                val afterStock = beforeStock - actualQuantity

                // 更新库存
                products[index] = product.copy(
                    stock = afterStock,
                    updatedAt = System.currentTimeMillis()
                )
                // Products are saved before the record is written. saveStockRecord only logs its
                // own failures, so the stock change stands even if the record is lost.
                repository.saveProducts(products)

                // 记录库存变更
                saveStockRecord(StockRecord(
                    productId = productId,
                    productName = product.name,
                    productBarcode = product.barcode,
                    type = type,
                    quantity = -actualQuantity,
                    balance = afterStock,
                    orderId = orderId,
                    reason = reason,
                    operatorId = operatorId,
                    operatorName = operatorName
                ))

                // 重新检查预警
                checkAllAlerts()

                // The alert refresh just before this still runs inside the lock, so observers see
                // alerts that match the saved stock. The result is the new balance; for example,
                // stock 10 minus 3 returns success(7).
                Result.success(afterStock)
            } catch (e: Exception) {
                Log.e("InventoryService", "库存出库失败: ${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * 增加库存
     */
    suspend fun increaseStock(
        productId: String,
        quantity: Int,
        batchNo: String = "",
        cost: Double = 0.0,
        productionDate: Long? = null,
        expiryDate: Long? = null,
        type: StockChangeType = StockChangeType.PURCHASE,
        reason: String = "",
        operatorId: String = "",
        operatorName: String = ""
    ): Result<Int> = withContext(Dispatchers.IO) {
        // Same lock and read-modify-write sequence as decreaseStock. Here quantity is added as
        // given with no stock check, and the record carries batchNo instead of orderId.
        stockMutex.withLock {
            try {
                val products = repository.getProducts().toMutableList()
                val index = products.indexOfFirst { it.id == productId }

                if (index < 0) {
                    return@withContext Result.failure(Exception("商品不存在"))
                }

                val product = products[index]
                val beforeStock = product.stock
                val afterStock = beforeStock + quantity

                // 更新库存
                products[index] = product.copy(
                    stock = afterStock,
                    updatedAt = System.currentTimeMillis()
                )
                repository.saveProducts(products)

                // 记录库存变更
                saveStockRecord(StockRecord(
                    productId = productId,
                    productName = product.name,
                    productBarcode = product.barcode,
                    type = type,
                    quantity = quantity,
                    balance = afterStock,
                    batchNo = batchNo,
                    reason = reason,
                    operatorId = operatorId,
                    operatorName = operatorName
                ))

                // 重新检查预警
                checkAllAlerts()

                Result.success(afterStock)
            } catch (e: Exception) {
                Log.e("InventoryService", "库存入库失败: ${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * 批量更新库存
     */
    suspend fun batchUpdateStock(updates: List<StockUpdate>): Int = withContext(Dispatchers.IO) {
        // Sets absolute stock values, not deltas. Unknown ids are skipped, a repeated id ends with
        // its last value, and no stock records are written. The list is saved once after all
        // updates are applied.
        stockMutex.withLock {
            val products = repository.getProducts().toMutableList()

            updates.forEach { update ->
                val index = products.indexOfFirst { it.id == update.productId }
                if (index >= 0) {
                    products[index] = products[index].copy(
                        stock = update.newStock,
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }

            repository.saveProducts(products)
            checkAllAlerts()
        }
    }

    /**
     * 获取库存变更记录
     */
    suspend fun getStockRecords(productId: String, limit: Int = 50): List<StockRecord> {
        // Records are stored newest first, so filtering and then taking limit returns the
        // product's most recent entries. Example: with 120 records for the product and the default
        // limit, the 50 newest come back. Any read or parse error gives an empty list.
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "stock_records.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<StockRecord>>() {}.type
                    val records: List<StockRecord>? = Gson().fromJson(file.readText(), type)
                    (records ?: emptyList()).filter { it.productId == productId }.take(limit)
                } else {
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e("InventoryService", "获取库存记录失败: ${e.message}")
                emptyList()
            }
        }
    }

    /**
     * Both callers hold stockMutex while this runs, which stops concurrent changes from losing
     * each other's inserts into the file.
     */
    private suspend fun saveStockRecord(record: StockRecord) {
        withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "stock_records.json")
                val records: MutableList<StockRecord> = if (file.exists()) {
                    val type = object : TypeToken<List<StockRecord>>() {}.type
                    Gson().fromJson<List<StockRecord>>(file.readText(), type)?.toMutableList() ?: mutableListOf()
                } else {
                    mutableListOf()
                }

                // Inserting at index 0 keeps the newest record first. take(1000) then drops the
                // oldest, so the file holds at most 1000 records across all products.
                records.add(0, record)
                // 只保留最近1000条记录
                val trimmed = records.take(1000)
                file.writeText(Gson().toJson(trimmed))
            } catch (e: Exception) {
                Log.e("InventoryService", "保存库存记录失败: ${e.message}")
            }
        }
    }

    /**
     * 获取库存汇总
     */
    suspend fun getInventorySummary(): InventorySummary {
        // Counts and values cover active products only; totalValue is the sum of stock times cost.
        return withContext(Dispatchers.IO) {
            val products = repository.getProducts()
            val activeProducts = products.filter { it.status == ProductStatus.ACTIVE }

            val totalProducts = activeProducts.size
            val totalStock = activeProducts.sumOf { it.stock }
            val totalValue = activeProducts.sumOf { it.stock * it.cost }
            val lowStockCount = activeProducts.count { it.isLowStock }
            val outOfStockCount = activeProducts.count { it.isOutOfStock }
            val expiringCount = activeProducts.count { it.isExpiringSoon }

            // 计算库存周转率（最近30天）
            val turnoverRate = calculateStockTurnover(activeProducts)

            // ABC分类
            val abcCategory = calculateABCAnalysis(activeProducts)

            InventorySummary(
                totalProducts = totalProducts,
                totalStock = totalStock,
                totalValue = totalValue,
                lowStockCount = lowStockCount,
                outOfStockCount = outOfStockCount,
                expiringCount = expiringCount,
                stockTurnover = turnoverRate,
                abcAnalysis = abcCategory
            )
        }
    }

    private suspend fun calculateStockTurnover(products: List<Product>): Double {
        return try {
            // Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
            val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
            val orders = repository.getOrders()
            val recentSales = orders.filter {
                it.status == OrderStatus.PAID && it.createdAt >= thirtyDaysAgo
            }.sumOf { it.totalCost }

            // The divisor is the current stock value, not an average over the period. Example:
            // 3000 of paid-order cost in the window against 1500 of stock value gives 2.0. A zero
            // stock value returns 0.0, and so does any failure.
            val averageInventory = products.sumOf { it.stock * it.cost }
            if (averageInventory > 0) {
                recentSales / averageInventory
            } else 0.0
        } catch (e: Exception) {
            Log.e("InventoryService", "计算库存周转率失败: ${e.message}")
            0.0
        }
    }

    /**
     * Items are ranked by descending stock value, then classed by the cumulative percentage after
     * each one is added: up to 70 is A, up to 90 is B, the rest are C. Example: values 60, 25 and
     * 15 give cumulative 60, 85 and 100, so A, B and C. A single product holding 80 percent is B,
     * because its own share already passes 70.
     */
    private fun calculateABCAnalysis(products: List<Product>): List<ABCItem> {
        val items = products.map { product ->
            ABCItem(
                productId = product.id,
                productName = product.name,
                quantity = product.stock,
                value = product.stock * product.cost
            )
        }.sortedByDescending { it.value }

        val totalValue = items.sumOf { it.value }
        // Stops a division by zero when no active product has any stock value.
        if (totalValue == 0.0) return emptyList()

        var cumulative = 0.0
        return items.map { item ->
            cumulative += item.value
            val percentage = (cumulative / totalValue) * 100

            val category = when {
                percentage <= 70 -> "A"
                percentage <= 90 -> "B"
                else -> "C"
            }

            item.copy(
                proportion = percentage,
                category = category
            )
        }
    }

    /**
     * 标记预警为已读
     */
    suspend fun markAlertAsRead(alertId: String) {
        // Changes only the in-memory list. The next checkAllAlerts rebuilds the list, and this
        // flag is not carried over.
        _alerts.value = _alerts.value.map {
            if (it.id == alertId) it.copy(isRead = true) else it
        }
    }

    /**
     * 清除所有读取的预警
     */
    suspend fun clearReadAlerts() {
        _alerts.value = _alerts.value.filter { !it.isRead }
    }

    /**
     * 生成采购建议
     */
    suspend fun generatePurchaseSuggestions(): List<PurchaseSuggestion> {
        return withContext(Dispatchers.IO) {
            // Out-of-stock products and products at or below their reorder point get
            // suggestions.
            val lowStockProducts = repository.getProducts()
                .filter { it.status == ProductStatus.ACTIVE }
                .filter { it.isOutOfStock || it.stock <= it.reorderPoint }

            // Priority is 1 when out of stock, 2 when stock is at most 5, and 3 otherwise.
            // sortedBy is stable, so products keep their repository order within one priority.
            // Example: a product that is not out of stock, with stock 3, reorder point 10, cost
            // 2.5 and reorder quantity 40, gets priority 2 and an estimated cost of 100.0.
            lowStockProducts.map { product ->
                PurchaseSuggestion(
                    productId = product.id,
                    productName = product.name,
                    barcode = product.barcode,
                    currentStock = product.stock,
                    reorderPoint = product.reorderPoint,
                    suggestedQuantity = product.reorderQuantity,
                    estimatedCost = product.cost * product.reorderQuantity,
                    priority = if (product.isOutOfStock) 1 else if (product.stock <= 5) 2 else 3
                )
            }.sortedBy { it.priority }
        }
    }

    // 库存更新数据类
    data class StockUpdate(
        val productId: String,
        val newStock: Int
    )

    // 库存汇总数据类
    data class InventorySummary(
        val totalProducts: Int,
        val totalStock: Int,
        val totalValue: Double,
        val lowStockCount: Int,
        val outOfStockCount: Int,
        val expiringCount: Int,
        val stockTurnover: Double,
        val abcAnalysis: List<ABCItem>
    )

    // ABC分析项
    data class ABCItem(
        val productId: String,
        val productName: String,
        val quantity: Int,
        val value: Double,
        val proportion: Double = 0.0,
        val category: String = ""
    )

    // 采购建议
    data class PurchaseSuggestion(
        val productId: String,
        val productName: String,
        val barcode: String,
        val currentStock: Int,
        val reorderPoint: Int,
        val suggestedQuantity: Int,
        val estimatedCost: Double,
        val priority: Int // 1-最高, 3-最低
    )
}
