/*
 * Cart handling for the checkout screen: adding, merging, editing and removing lines, pricing the
 * cart, routing scanned barcodes, and turning the cart into suspended orders and back. Every cart
 * change goes through recalcCart inside a _uiState.update, so subtotal, promotion, line, member
 * and coupon figures are recomputed together from the lines. handleBarcodeScan first hands the
 * code to any open dialog or mode. Otherwise it resolves a product and passes it through alerts
 * for inactive, truncated, zero-price and expiring goods before adding; dismissScanAlert later
 * finishes the add for the held product. cartToOrder snapshots the priced state, and suspend and
 * resume persist orders through offlineRepository.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductStatus
import com.selvolix.weighingscale.data.service.PromotionEngine
import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderItem
import com.selvolix.weighingscale.ui.pages.pluOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 加入购物车：称重商品带重量另起一行，普通商品已在购物车时加到该行件数；随后按本店启用的促销重算金额。 */
fun MainViewModel.addToCart(product: Product, weight: Double? = null, quantity: Int = 1) {
    // A missing weight is stored as 0.0.
    val item = CartItem(product = product, quantity = quantity, weight = weight ?: 0.0)
    _uiState.update { s -> recalcCart(s.copy(cartItems = joinCartLine(s.cartItems, item))) }
}

/** 普通商品已有同价的一行时加到该行件数，称重商品与其他情况另起一行。 */
private fun joinCartLine(cart: List<CartItem>, item: CartItem): List<CartItem> {
    // Only non-weighted lines with the same product id and the same price can absorb the item; a
    // changed price starts a new line.
    val line = if (item.product.isWeightedProduct) null else cart.find { it.product.id == item.product.id && it.price == item.price }
    // The match is replaced by identity, so only that one line grows, e.g. an existing quantity of
    // 2 plus 1 becomes 3.
    return if (line == null) cart + item else cart.map { if (it === line) it.copy(quantity = it.quantity + item.quantity) else it }
}

/** 小计、促销、单品折扣与实收。 */
internal fun recalcCart(s: MainUiState): MainUiState {
    // Promotions switched off for this store are removed before evaluation.
    val outcome = PromotionEngine.evaluate(s.cartItems, s.promotions.filter { it.id !in s.disabledPromotionIds })
    // The total is the rounded sum of line subtotals.
    val total = PromotionEngine.money(s.cartItems.sumOf { it.subtotal })
    // Line-level discount is what each line's finalAmount takes off its subtotal.
    val itemDiscount = PromotionEngine.money(s.cartItems.sumOf { it.subtotal - it.finalAmount })
    // 会员按等级折扣（普通会员 1.0 不打折）
    val memberDiscount = PromotionEngine.money((total - outcome.totalDiscount - itemDiscount) * (1 - (s.currentMember?.level?.discount ?: 1.0)))
    return s.copy(
        totalAmount = total,
        promotionOutcome = outcome,
        promotionDiscount = outcome.totalDiscount,
        discountAmount = itemDiscount,
        memberDiscount = memberDiscount,
        finalAmount = PromotionEngine.money(total - outcome.totalDiscount - itemDiscount - memberDiscount - s.couponDiscount),
        priceChangeReason = "",
        roundingAmount = 0.0,
    )
}

fun MainViewModel.selectProduct(product: Product) = _uiState.update { it.copy(selectedProduct = product) }

fun MainViewModel.clearSelectedProduct() = _uiState.update { it.copy(selectedProduct = null) }

/** 手动录入重量（视为稳定）。 */
fun MainViewModel.updateWeight(weight: Double, state: MainUiState) {
    // Replaces the whole weight state with the entered value marked as stable.
    _weightState.value = WeightUiState(weight, isWeightStable = true)
}

fun MainViewModel.clearWeight() {
    _weightState.value = WeightUiState()
}

/** 商品管理页打开时，扫码用于查找商品而不是加购。 */
fun MainViewModel.setProductManageMode(enabled: Boolean) {
    // Read by handleBarcodeScan to send scans to product search instead of the cart.
    productManageMode = enabled
}

/** 扫码：本地按条码找到商品即加购，找不到则弹出新增商品（预填条码）。 */
suspend fun MainViewModel.handleBarcodeScan(barcode: String) {
    // Open dialogs and modes are checked in a fixed order and the first match takes the code:
    // scan-to-pay treats it as an auth code, product management emits it for search, and the
    // voucher or stock-in dialog receives it through the shared flow.
    if (_uiState.value.showScanPayDialog) return payWithAuthCode(barcode)
    if (productManageMode) { _productSearchBarcode.tryEmit(barcode); return }
    if (_uiState.value.showDouyinVerifyDialog || _uiState.value.showStockInDialog) { exchangeCenter.dialogBarcodeScanned.tryEmit(barcode); return }
    // In the exchange dialog the code becomes the exchange barcode and an eligibility check
    // starts.
    if (showExchangeDialog.value) { onExchangeBarcodeChange(barcode); return checkExchange() }
    // 25 前缀拆零码：先按条码找（拆零页存为商品的分切件），再按 PLU（拆零页 pluOf 的编法）找商品，重量取码内重量
    val codeWeight = SplitWeightCode.parse(barcode)
    // A barcode match wins; the PLU lookup over all products is tried only when the code parsed as
    // a weight code.
    val product = offlineRepository.getProductByBarcode(barcode)
        ?: if (codeWeight != null) offlineRepository.getProducts().find { pluOf(it) == SplitWeightCode.productCode(barcode) } else null
    if (product == null) {
        // Unknown codes open the add-product dialog with the barcode prefilled.
        _uiState.update { it.copy(showAddProductDialog = true, pendingBarcode = barcode) }
        return
    }
    if (product.status != ProductStatus.ACTIVE) { _uiState.update { it.copy(toastMessage = "${product.name} 已下架，不能销售") }; return }
    // 比本店最常见的条码长度短：疑似扫描截断，提醒重扫
    val expectedLen = ExpectedBarcodeLenGrouping(_uiState.value.products.map { it.barcode.trim().length }.filter { it > 0 })
        .eachCount().maxByOrNull { it.value }?.key ?: 0
    // Weight codes skip this check; e.g. if most barcodes have 13 characters, a 12-character scan
    // raises the alert and nothing is added.
    if (codeWeight == null && barcode.length < expectedLen) {
        _uiState.update { it.copy(truncatedBarcodeAlert = TruncatedBarcodeAlert(product.name, barcode, expectedLen)) }
        return
    }
    if (product.price <= 0) {
        // A price of zero or less raises an alert and holds the product so dismissScanAlert can
        // still add it.
        _uiState.update { it.copy(zeroPriceAlert = ZeroPriceAlert(product.name, barcode, product.suggestPrice), pendingZeroPriceProduct = product) }
        return
    }
    if (product.isExpired || product.isExpiringSoon) {
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
        _uiState.update {
            // Level 2 marks expired and 1 expiring soon; a missing production date shows as an
            // empty string.
            it.copy(expiryAlert = ExpiryAlert(product.name, if (product.isExpired) 2 else 1, if (product.isExpired) "已过期" else "临期",
                product.isExpired, day.format(product.expiryDate), product.productionDate?.let(day::format) ?: ""), pendingExpiryProduct = product)
        }
        return
    }
    // Weighted goods take the weight from the code if present, otherwise the current scale weight;
    // other goods add one unit.
    if (product.isWeightedProduct) addToCart(product, codeWeight ?: weightState.value.currentWeight) else addToCart(product)
}

/** 扫码提醒：确认则按当前重量加入待加购商品，否则只关闭。 */
fun MainViewModel.dismissScanAlert(add: Boolean) {
    val s = _uiState.value
    // An expiry hold takes precedence over a zero-price hold; the truncated-barcode alert holds no
    // product, so confirming it adds nothing.
    val product = s.pendingExpiryProduct ?: s.pendingZeroPriceProduct
    _uiState.update { it.copy(truncatedBarcodeAlert = null, zeroPriceAlert = null, pendingZeroPriceProduct = null, expiryAlert = null, pendingExpiryProduct = null) }
    // Weighted goods use the live scale weight here, not any weight from the scanned code.
    if (add && product != null) addToCart(product, if (product.isWeightedProduct) weightState.value.currentWeight else null)
}

/** 改购物车行：数量/重量、单价、折扣率与整行优惠（自定义总价时由调用方折算）。 */
fun MainViewModel.updateCartItem(id: String, quantity: Int, price: Double, discountRate: Double, discountAmount: Double?, weight: Double) =
    _uiState.update { s ->
        recalcCart(s.copy(cartItems = s.cartItems.map {
            // Only the line with the matching id changes; a null discountAmount becomes 0.0.
            if (it.id != id) it
            else it.copy(quantity = quantity, price = price, discountRate = discountRate, discountAmount = discountAmount ?: 0.0, weight = weight)
        }))
    }

fun MainViewModel.removeCartItem(id: String) =
    _uiState.update { s -> recalcCart(s.copy(cartItems = s.cartItems.filterNot { it.id == id })) }

fun MainViewModel.showEditCartItemDialog(id: String) =
    _uiState.update { it.copy(showEditCartItemDialog = true, editingCartItemId = id) }

fun MainViewModel.hideEditCartItemDialog() =
    _uiState.update { it.copy(showEditCartItemDialog = false, editingCartItemId = "") }

/** 整单改价：实收改为新价并记下原因（购物车再变动时按原价重算）。 */
fun MainViewModel.changeOrderPrice(newPrice: Double, reason: String) =
    _uiState.update { it.copy(finalAmount = newPrice, priceChangeReason = reason, roundingAmount = 0.0) }

fun MainViewModel.showAddProductDialog() = _uiState.update { it.copy(showAddProductDialog = true) }

fun MainViewModel.hideAddProductDialog() =
    _uiState.update { it.copy(showAddProductDialog = false, pendingBarcode = "", pendingProductName = "", pendingCategory = "", pendingSuggestPrice = "", pendingSpec = "", pendingImageUrl = "") }

/** AI 识别结果按当前重量加购。 */
fun MainViewModel.addRecognizedProduct(product: Product, weight: Double) {
    addToCart(product, weight)
    // The dialog closes after the line has been added and the cart repriced.
    dismissAiRecognizeDialog()
}

fun MainViewModel.dismissAiRecognizeDialog() = _uiState.update { it.copy(showAiRecognizeDialog = false) }

/** 购物车转订单（挂单与结账共用）。 */
internal fun MainViewModel.cartToOrder(s: MainUiState, note: String = ""): Order = Order(
    branchId = s.settings.branchId, branchName = s.settings.branchName, registerNo = s.settings.registerNo,
    cashierId = s.settings.cashierId, cashierName = s.settings.cashierName,
    items = s.cartItems.map {
        // Each line's discount is the rounded gap between its subtotal and finalAmount, matching
        // the line discount used in recalcCart.
        OrderItem(
            productId = it.product.id, productName = it.product.name, productBarcode = it.product.barcode,
            category = it.product.category, quantity = it.quantity, weight = it.weight, price = it.price,
            cost = it.product.cost, discountAmount = PromotionEngine.money(it.subtotal - it.finalAmount),
            subtotal = PromotionEngine.money(it.subtotal), totalCost = it.totalCost, finalAmount = PromotionEngine.money(it.finalAmount),
        )
    },
    subtotal = s.totalAmount, totalCost = s.cartItems.sumOf { it.totalCost }, discountAmount = s.discountAmount,
    promotionDiscount = s.promotionDiscount, memberDiscount = s.memberDiscount, couponDiscount = s.couponDiscount,
    roundingAmount = s.roundingAmount, finalAmount = s.finalAmount,
    memberId = s.currentMember?.id, memberName = s.currentMember?.name ?: "", memberCard = s.currentMember?.cardNumber ?: "",
    note = note, priceChangeReason = s.priceChangeReason,
)

fun MainViewModel.showSuspendDialog() = _uiState.update { it.copy(showSuspendDialog = true) }

/** 挂单：当前购物车存为挂单并清空。 */
fun MainViewModel.suspendOrder(note: String = "") {
    val s = _uiState.value
    // An empty cart is refused with a toast and nothing is saved.
    if (s.cartItems.isEmpty()) { _uiState.update { it.copy(toastMessage = "购物车为空，无法挂单") }; return }
    // The new order's orderNo doubles as its suspendId.
    val order = cartToOrder(s, note).let { it.copy(suspendId = it.orderNo) }
    viewModelScope.launch {
        // The order is saved before the cart is cleared.
        offlineRepository.saveSuspendedOrder(order)
        _uiState.update {
            // Clearing also drops the member and coupon, then the list is reloaded from storage
            // and the dialog closed.
            recalcCart(it.copy(cartItems = emptyList(), currentMember = null, couponDiscount = 0.0))
                .copy(suspendedOrders = offlineRepository.getSuspendedOrders(), showSuspendDialog = false, toastMessage = "已挂单：${order.orderNo}")
        }
    }
}

/** 取单：挂单商品加入购物车（已有商品保留），并从挂单列表移除。 */
fun MainViewModel.resumeOrder(id: String) {
    // An id not in the loaded list is ignored.
    val order = _uiState.value.suspendedOrders.find { it.id == id } ?: return
    val products = _uiState.value.products
    // Uses the current product when it still exists, otherwise a minimal product built from the
    // order line, counted as weighted when its weight is above 0.
    val items = order.items.map { i ->
        val p = products.find { it.id == i.productId }
            ?: Product(id = i.productId, name = i.productName, barcode = i.productBarcode, price = i.price, isWeighted = i.weight > 0)
        CartItem(product = p, quantity = i.quantity, weight = i.weight, price = i.price)
    }
    viewModelScope.launch {
        // Removes the suspended order from storage before its lines are added to the cart.
        offlineRepository.deleteSuspendedOrder(id)
        _uiState.update {
            // Lines are merged one by one with joinCartLine, so unit goods already in the cart at
            // the same price gain quantity instead of duplicating.
            recalcCart(it.copy(cartItems = items.fold(it.cartItems, ::joinCartLine))).copy(suspendedOrders = offlineRepository.getSuspendedOrders(), showSuspendDialog = false)
        }
    }
}

fun MainViewModel.deleteSuspendedOrder(orderNo: String) {
    viewModelScope.launch {
        // The list is reloaded from storage after deletion.
        offlineRepository.deleteSuspendedOrder(orderNo)
        _uiState.update { it.copy(suspendedOrders = offlineRepository.getSuspendedOrders()) }
    }
}
