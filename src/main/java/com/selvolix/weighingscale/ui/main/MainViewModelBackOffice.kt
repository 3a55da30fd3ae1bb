/*
 * Extension functions on MainViewModel that drive the back-office screens: store stock and its
 * log, stock-in, replenishment requests, per-store promotion switches, delivery orders and cache
 * clearing. Most launch a coroutine in viewModelScope, read from offlineRepository,
 * InventoryService, networkClient or deliveryService, and publish into the view model's state
 * flows or answer through a callback. A successful stock-in refreshes the product list, then
 * starts fresh stock and log loads. Delivery actions reload the order list only on success, and
 * that list falls back to the locally saved copy when fetching fails.
 */
package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.data.model.DemandItem
import com.selvolix.weighingscale.data.model.InventoryLogItem
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductStatus
import com.selvolix.weighingscale.data.model.StoreStockItem
import com.selvolix.weighingscale.data.model.StoreStockStats
import com.selvolix.weighingscale.service.InventoryService
import com.selvolix.weighingscale.ui.pages.DeliveryStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── 库存（本店商品库存与库存流水）、入库、补货申请；促销开关；配送单；设置与缓存 ──

private val logTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

/**
 * Builds stock rows from active products only, formatting each product's updatedAt with the shared
 * formatter; the loading flag is raised before the reads and lowered after the stats are set.
 */
fun MainViewModel.fetchStoreInventory() {
    viewModelScope.launch {
        _inventoryLoading.value = true
        val items = offlineRepository.getProducts().filter { it.status == ProductStatus.ACTIVE }.map {
            StoreStockItem(it.id, it.barcode, it.name, it.category, it.stock, it.price, it.cost, it.unit, logTimeFormat.format(Date(it.updatedAt)))
        }
        _storeStock.value = items
        // 件数、库存、低库存取库存汇总；库存金额按售价（页面标题"库存金额（售价）"）
        val sum = InventoryService.getInstance(context).getInventorySummary()
        // Counts and low-stock figures come from the inventory summary, but stock value sums stock
        // times price over the active rows only, e.g. rows of 10 at 2.5 and 4 at 5.0 give 25 + 20
        // = 45.0.
        _storeStockStats.value = StoreStockStats(sum.totalProducts, sum.totalStock, items.sumOf { it.stock * it.price }, sum.lowStockCount)
        _inventoryLoading.value = false
    }
}

fun MainViewModel.fetchInventoryLogs() {
    viewModelScope.launch {
        val inventory = InventoryService.getInstance(context)
        // Gathers stock records for every product, keeps the 200 newest by createdAt, and derives
        // direction from the sign: a quantity of 0 or more is "stock_in", anything negative is
        // "sale". The before-balance is balance minus quantity, so a balance of 7 after -3 gives
        // 10. An empty reason falls back to the record type's display name.
        _inventoryLogs.value = offlineRepository.getProducts().flatMap { inventory.getStockRecords(it.id) }
            .sortedByDescending { it.createdAt }.take(200).map {
                InventoryLogItem(
                    it.id, it.productId, it.productName, it.productBarcode, if (it.quantity >= 0) "stock_in" else "sale",
                    it.quantity, it.balance - it.quantity, it.balance, it.reason.ifEmpty { it.type.displayName }, it.operatorName,
                    logTimeFormat.format(Date(it.createdAt)),
                )
            }
    }
}

fun MainViewModel.openStockInDialog() = _uiState.update { it.copy(showStockInDialog = true) }

/** 扫码入库：按条码找到本地商品后入库。 */
fun MainViewModel.stockIn(barcode: String, quantity: Int, callback: (Boolean, String?) -> Unit) {
    viewModelScope.launch {
        val product = offlineRepository.getProductByBarcode(barcode)
        // An unknown barcode reports failure with the barcode in the message; otherwise
        // stockInProduct launches its own coroutine to do the work.
        if (product == null) callback(false, "未找到条码 $barcode 对应的商品") else stockInProduct(product, quantity, callback)
    }
}

fun MainViewModel.stockInProduct(product: Product, quantity: Int, callback: (Boolean, String?) -> Unit) {
    viewModelScope.launch {
        // The operator id and name recorded with the stock change come from the current settings.
        val s = _uiState.value.settings
        InventoryService.getInstance(context)
            .increaseStock(product.id, quantity, reason = "门店入库", operatorId = s.cashierId, operatorName = s.cashierName)
            .onSuccess { stock ->
                _uiState.update { it.copy(products = offlineRepository.getProducts()) }
                // Both refreshes launch separately, so the callback can fire before they finish;
                // the reported stock is the value returned by increaseStock.
                fetchStoreInventory()
                fetchInventoryLogs()
                callback(true, "${product.name} 入库 $quantity，库存 $stock")
            }
            .onFailure { callback(false, it.message) }
    }
}

/** 向总部提交补货申请。 */
fun MainViewModel.submitStoreDemand(items: List<DemandItem>, type: String, cb: (Boolean, String) -> Unit) {
    viewModelScope.launch {
        // The branch id comes from the current settings; the response's success flag alone picks
        // the message, and failures include its error text.
        val resp = networkClient.post("/api/inventory/demand", mapOf("branchId" to _uiState.value.settings.branchId, "type" to type, "items" to items))
        cb(resp.success, if (resp.success) "补货申请已提交" else "提交失败: ${resp.error}")
    }
}

/** 本店停用/启用某条促销，随即重算购物车。 */
fun MainViewModel.togglePromotionLocal(id: String, enabled: Boolean) {
    viewModelScope.launch {
        // The stored flag is the inverse of enabled, then the full disabled set is read back and
        // the cart is repriced so promotion discounts follow the change at once.
        offlineRepository.setPromotionDisabled(id, !enabled)
        val disabled = offlineRepository.getDisabledPromotionIds()
        _uiState.update { recalcCart(it.copy(disabledPromotionIds = disabled)) }
    }
}

// ── 配送 ──

fun MainViewModel.loadDeliveries() {
    viewModelScope.launch {
        // A successful fetch replaces the list and caches it; on failure the last cached list is
        // shown instead.
        deliveryService.fetchOrders().onSuccess { _deliveries.value = it; offlineRepository.saveDeliveries(it) }
            .onFailure { _deliveries.value = offlineRepository.getDeliveries() }
    }
}

fun MainViewModel.acceptDelivery(id: String) {
    // The list is reloaded only when accepting succeeds; failures are silent.
    viewModelScope.launch { deliveryService.acceptOrder(id).onSuccess { loadDeliveries() } }
}

fun MainViewModel.rejectDelivery(id: String) {
    // As with accept, the list reloads only on success.
    viewModelScope.launch { deliveryService.rejectOrder(id).onSuccess { loadDeliveries() } }
}

fun MainViewModel.updateDeliveryStatus(id: String, status: DeliveryStatus) {
    // Delegates to the overload that takes the status, this view model and the id.
    viewModelScope.launch { updateDeliveryStatus(status, this@updateDeliveryStatus, id) }
}

/** 手工创建配送单（含配送费、打包费）。 */
fun MainViewModel.createDelivery(
    source: String, receiverName: String, receiverPhone: String, receiverAddress: String, items: List<Map<String, Any>>,
    totalAmount: Double, deliveryFee: Double, packagingFee: Double, note: String, paymentMethod: String, callback: (Boolean, String) -> Unit,
) {
    viewModelScope.launch {
        // On success the list reload is started and the callback receives the string returned by
        // createOrder; a failure without a message reports the default text.
        deliveryService.createOrder(source, receiverName, receiverPhone, receiverAddress, items, totalAmount, deliveryFee, packagingFee, note, paymentMethod)
            .onSuccess { loadDeliveries(); callback(true, it) }
            .onFailure { callback(false, it.message ?: "创建失败") }
    }
}

// ── 设置 ──

/** 清除缓存目录（图片缓存、打印转储等）。 */
fun MainViewModel.clearCache() {
    // Deletes every entry under cacheDir recursively; listFiles returns null when the directory
    // cannot be listed, so nothing happens then.
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}
