package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.service.PromotionEngine
import kotlinx.coroutines.flow.update

/** 加入购物车：称重商品带重量，普通商品按件数；随后按本店启用的促销重算金额。 */
fun MainViewModel.addToCart(product: Product, weight: Double? = null, quantity: Int = 1) {
    val item = CartItem(product = product, quantity = quantity, weight = weight ?: 0.0)
    _uiState.update { recalcCart(it.copy(cartItems = it.cartItems + item)) }
}

/** 小计、促销、单品折扣与实收。 */
internal fun recalcCart(s: MainUiState): MainUiState {
    val outcome = PromotionEngine.evaluate(s.cartItems, s.promotions.filter { it.id !in s.disabledPromotionIds })
    val total = PromotionEngine.money(s.cartItems.sumOf { it.subtotal })
    val itemDiscount = PromotionEngine.money(s.cartItems.sumOf { it.subtotal - it.finalAmount })
    return s.copy(
        totalAmount = total,
        promotionOutcome = outcome,
        promotionDiscount = outcome.totalDiscount,
        discountAmount = itemDiscount,
        finalAmount = PromotionEngine.money(total - outcome.totalDiscount - itemDiscount - s.memberDiscount - s.couponDiscount),
    )
}

fun MainViewModel.selectProduct(product: Product) = _uiState.update { it.copy(selectedProduct = product) }

fun MainViewModel.clearSelectedProduct() = _uiState.update { it.copy(selectedProduct = null) }

/** 手动录入重量（视为稳定）。 */
fun MainViewModel.updateWeight(weight: Double, state: MainUiState) {
    _weightState.value = WeightUiState(weight, isWeightStable = true)
}

fun MainViewModel.clearWeight() {
    _weightState.value = WeightUiState()
}

/** 商品管理页打开时，扫码用于查找商品而不是加购。 */
fun MainViewModel.setProductManageMode(enabled: Boolean) {
    productManageMode = enabled
}

/** 扫码：本地按条码找到商品即加购，找不到则弹出新增商品（预填条码）。 */
suspend fun MainViewModel.handleBarcodeScan(barcode: String) {
    if (_uiState.value.showScanPayDialog) return payWithAuthCode(barcode)
    if (productManageMode) { _uiState.update { it.copy(productSearchQuery = barcode) }; return }
    val product = offlineRepository.getProductByBarcode(barcode)
    if (product == null) {
        _uiState.update { it.copy(showAddProductDialog = true, pendingBarcode = barcode) }
        return
    }
    val w = weightState.value
    if (product.isWeightedProduct) addToCart(product, w.currentWeight) else addToCart(product)
}
