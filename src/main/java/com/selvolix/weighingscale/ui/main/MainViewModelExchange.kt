/*
 * Exchange-center actions: one-yuan redemption, voucher verification, and store-code batches, all
 * calling backend endpoints through networkClient. Replies are read by dataObject, which yields
 * the "data" object only for successful, parsable responses. ExchangeCenterState holds the
 * redemption dialog's flows; checkExchange fills the event. addExchangeToCart then redeems and
 * appends a line at the exchange price. startExchangePayment instead sets the current cart aside
 * to charge only the exchange line; finishExchangePayment redeems and restores that cart through
 * cancelExchangePayment. Store codes are issued by the backend and printed on the label printer
 * when one is enabled; sold lines are reported for batch deduction.
 */
package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.data.model.ExchangeEvent
import com.selvolix.weighingscale.data.model.ExchangeResult
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.remote.ApiResponse
import com.selvolix.weighingscale.service.StoreCodeLabel
import com.selvolix.weighingscale.service.printStoreCodeLabelsJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 兑奖中心（1元换购、抖音验券）的界面状态 */
class ExchangeCenterState {
    val barcode = MutableStateFlow("")
    val isChecking = MutableStateFlow(false)
    val event = MutableStateFlow<ExchangeEvent?>(null)
    val result = MutableStateFlow<ExchangeResult?>(null)
    val error = MutableStateFlow<String?>(null)
    /**
     * Quantity starts at 1 and is kept between 1 and 99 by onExchangeQuantityChange.
     */
    val qty = MutableStateFlow(1)
    // 单独收款进行中：购物车暂存，收款完成后登记换购并恢复
    val payPending = MutableStateFlow(false)
    /**
     * Cart set aside by startExchangePayment; cancelExchangePayment puts it back and empties this.
     */
    internal var heldCart: List<CartItem> = emptyList()
    // 弹窗打开时扫到的条码（抖音验券）
    val dialogBarcodeScanned = MutableSharedFlow<String>(extraBufferCapacity = 1)
}

/**
 * Yields null when the call failed, carried no body, did not parse as a JSON object or lacks a
 * "data" object; parse errors are swallowed by runCatching.
 */
private fun ApiResponse<String>.dataObject(): JsonObject? =
    data?.takeIf { success }?.let { runCatching { JsonParser.parseString(it).asJsonObject.getAsJsonObject("data") }.getOrNull() }

// ── 1元换购 ──

fun MainViewModel.onExchangeBarcodeChange(code: String) {
    exchangeCenter.barcode.value = code
    // Editing the code clears any earlier error.
    exchangeCenter.error.value = null
}

/** 查询换购资格：扫主商品或换购品条码，后台返回对应的换购活动 */
fun MainViewModel.checkExchange() {
    val c = exchangeCenter
    val code = c.barcode.value.trim()
    // A blank code or a check already in flight returns early, so requests never overlap.
    if (code.isEmpty() || c.isChecking.value) return
    c.isChecking.value = true
    viewModelScope.launch {
        val resp = networkClient.get("/api/exchange/check", mapOf("barcode" to code, "branch_id" to _uiState.value.settings.branchId))
        val event = resp.dataObject()?.let { Gson().fromJson(it, ExchangeEvent::class.java) }
        c.event.value = event
        c.qty.value = 1
        // No event sets the response error, or a default text when there is none; the quantity
        // resets to 1 either way.
        c.error.value = if (event == null) resp.error ?: "该商品不参与1元换购" else null
        c.isChecking.value = false
    }
}

fun MainViewModel.onExchangeQuantityChange(qty: Int) {
    // Out-of-range values are clamped, e.g. 0 becomes 1 and 150 becomes 99.
    exchangeCenter.qty.value = qty.coerceIn(1, 99)
}

/** 换购品按换购价成行（无换购品时即活动商品本身） */
private fun MainViewModel.exchangeCartItem(e: ExchangeEvent, qty: Int): CartItem {
    // With no exchange product the main product is used; if it is not in the local list a minimal
    // Product is built from the event's names and barcode.
    val id = e.exchange_product_id ?: e.main_product_id
    val product = _uiState.value.products.find { it.id == id }
        ?: Product(id = id, name = e.exchange_product_name ?: e.product_name, barcode = e.exchange_product_barcode ?: e.barcode)
    // The line is priced at the exchange price, not the product's own price.
    return CartItem(product = product, quantity = qty, price = e.exchange_price)
}

/** 后台登记换购（扣减活动库存），返回换购单 */
private suspend fun MainViewModel.redeemExchange(e: ExchangeEvent, qty: Int): Boolean {
    val resp = networkClient.post("/api/exchange/redeem", mapOf("event_id" to e.id, "quantity" to qty, "branch_id" to _uiState.value.settings.branchId))
    val result = resp.dataObject()?.let { Gson().fromJson(it, ExchangeResult::class.java) }
    exchangeCenter.result.value = result
    // The result flow is overwritten even on failure, and the error then carries the response
    // error or a default text.
    exchangeCenter.error.value = if (result == null) resp.error ?: "换购失败" else null
    return result != null
}

/** 加入购物车：登记换购后按换购价加入，随购物车统一结算 */
fun MainViewModel.addExchangeToCart() {
    val e = exchangeCenter.event.value ?: return
    val qty = exchangeCenter.qty.value
    viewModelScope.launch {
        // The line is added only after the backend accepts the redemption; on failure the cart
        // stays as it was and the error is shown.
        if (redeemExchange(e, qty)) _uiState.update { recalcCart(it.copy(cartItems = it.cartItems + exchangeCartItem(e, qty))) }
    }
}

/** 单独收款：暂存当前购物车，只收换购品的钱 */
fun MainViewModel.startExchangePayment() {
    val e = exchangeCenter.event.value ?: return
    // The current cart is set aside before the exchange dialog closes and the cart is replaced by
    // the single exchange line, which opens the payment dialog.
    exchangeCenter.heldCart = _uiState.value.cartItems
    exchangeCenter.payPending.value = true
    _showExchangeDialog.value = false
    _uiState.update { recalcCart(it.copy(cartItems = listOf(exchangeCartItem(e, exchangeCenter.qty.value)))).copy(showPaymentDialog = true) }
}

/** 单独收款完成：登记换购、恢复购物车并显示换购结果 */
internal suspend fun MainViewModel.finishExchangePayment() {
    val e = exchangeCenter.event.value ?: return
    // Does nothing unless a separate payment was started, so an ordinary checkout does not redeem.
    if (!exchangeCenter.payPending.value) return
    // The redemption result is not checked; the cart is restored and the dialog reopened to show
    // the result or error.
    redeemExchange(e, exchangeCenter.qty.value)
    cancelExchangePayment()
    _showExchangeDialog.value = true
}

fun MainViewModel.cancelExchangePayment() {
    exchangeCenter.payPending.value = false
    // Restores the held cart and reprices it; after a separate payment the exchange line is not
    // kept.
    _uiState.update { recalcCart(it.copy(cartItems = exchangeCenter.heldCart)) }
    exchangeCenter.heldCart = emptyList()
}

fun MainViewModel.clearExchangeState() {
    exchangeCenter.run {
        // Resets the dialog fields only; isChecking, payPending and the held cart are left as they
        // are.
        barcode.value = ""; event.value = null; result.value = null; error.value = null; qty.value = 1
    }
}

// ── 抖音验券 ──

val MainViewModel.dialogBarcodeScanned: Flow<String> get() = exchangeCenter.dialogBarcodeScanned

fun MainViewModel.switchExchangeCenterToDouyin() {
    // Closes the exchange dialog before opening verification so only one is shown.
    onCloseExchangeDialog()
    openDouyinVerify()
}

fun MainViewModel.switchExchangeCenterToRedeem() {
    closeDouyinVerify()
    onOpenExchangeDialog()
}

/**
 * Each opening starts from a fresh verify state, discarding the last result.
 */
fun MainViewModel.openDouyinVerify() =
    _uiState.update { it.copy(showDouyinVerifyDialog = true, douyinVerifyState = DouyinVerifyState()) }

fun MainViewModel.closeDouyinVerify() = _uiState.update { it.copy(showDouyinVerifyDialog = false) }

/** 核销抖音团购券：后台返回 SUCCESS（订单、券名、金额）或 NO_CONFIG，失败为 ERROR */
fun MainViewModel.verifyDouyin(code: String) {
    // Loading and the code are set immediately, before the request starts.
    _uiState.update { it.copy(douyinVerifyState = it.douyinVerifyState.copy(loading = true, code = code)) }
    viewModelScope.launch {
        val resp = networkClient.post("/api/douyin/verify", mapOf("code" to code, "branch_id" to _uiState.value.settings.branchId))
        val d = resp.dataObject()
        // Missing or non-primitive fields read as empty strings.
        fun s(k: String) = d?.get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        // With no data the status is ERROR with the response error; otherwise status and details
        // come from the backend.
        val state = if (d == null) DouyinVerifyState(status = "ERROR", code = code, message = resp.error.orEmpty())
        else DouyinVerifyState(status = s("status"), code = code, message = s("message"), title = s("title"),
            amount = s("amount"), remark = s("remark"), poiName = s("poi_name"), orderId = s("order_id"))
        _uiState.update { it.copy(douyinVerifyState = state) }
    }
}

// ── 店内码 ──

fun MainViewModel.openStoreCodeDialog() = _uiState.update { it.copy(showStoreCodeDialog = true) }

fun MainViewModel.closeStoreCodeDialog() =
    _uiState.update { it.copy(showStoreCodeDialog = false, pendingStoreCodeBarcode = "", pendingStoreCodeProductionDate = "", pendingStoreCodeShelfLife = "") }

/** 生成店内码：后台为该批（条码、生产日期、数量）建批次并发码，随后打印店内码标签 */
fun MainViewModel.generateStoreCode(barcode: String, productionDate: String, qty: Int, cb: (MainViewModel.StoreCodeResult) -> Unit) {
    viewModelScope.launch {
        val resp = networkClient.post("/api/store-codes/generate", mapOf("barcode" to barcode, "production_date" to productionDate,
            "quantity" to qty, "branch_id" to _uiState.value.settings.branchId))
        // No usable data reports failure with the response error or a default text.
        val batch = resp.dataObject() ?: return@launch cb(MainViewModel.StoreCodeResult(false, resp.error ?: "生成店内码失败"))
        val codes = batch.getAsJsonArray("codes").map { it.asString }
        // Each code gets a label sharing the batch's product name, expiry date and batch number.
        val labels = codes.map { StoreCodeLabel(it, batch["product_name"].asString, batch["expiry_date"].asString, batch["batch_no"].asString) }
        val printer = deviceManager.labelPrinterService.value
            ?: return@launch cb(MainViewModel.StoreCodeResult(false, "已生成${codes.size}个店内码，价签打印机未启用", codes))
        // The print job's outcome becomes the final result, with the generated codes attached.
        printStoreCodeLabelsJob(labels, printer) { ok, msg -> cb(MainViewModel.StoreCodeResult(ok, msg, codes)) }
    }
}

/** 售出扣减店内码批次（按条码先进先出） */
internal suspend fun MainViewModel.deductStoreCodeBatches(items: List<CartItem>, branchId: String) {
    // Sends each cart line's barcode and quantity; the response is not inspected.
    networkClient.post("/api/store-codes/deduct", mapOf("branch_id" to branchId,
        "items" to items.map { mapOf("barcode" to it.product.barcode, "quantity" to it.quantity) }))
}
