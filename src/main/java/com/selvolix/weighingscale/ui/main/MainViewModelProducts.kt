/*
 * Maintains the local product catalogue, prints price labels and manages receipt and label
 * templates. Product writes go through saveProductList, which holds a shared Mutex on the IO
 * dispatcher while it reads the whole stored list, applies a transform, saves it and publishes the
 * products and their derived categories to uiState, so overlapping edits run one after another.
 * Labels are built from products with priceLabel, using the selected template or the repository
 * default, and sent to deviceManager. Template edits take the list from uiState, change it and
 * save the whole list back.
 */
package com.selvolix.weighingscale.ui.main

import com.google.gson.Gson
import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductCategory
import com.selvolix.weighingscale.data.model.ProductStatus
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.service.PriceLabel
import com.selvolix.weighingscale.ui.pages.SplitPiece
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// ── 商品：新增、编辑、上下架、删除（本地商品库）；价签打印；小票/价签模板 ──

/** 商品里出现的分类（按名称），带各分类的商品数。 */
internal fun categoriesOf(products: List<Product>) = products.filter { p -> p.category.isNotEmpty() }.distinctBy { p -> p.category }
    .map { p -> ProductCategory(id = p.categoryId.ifEmpty { p.category }, name = p.category, productCount = products.count { it.category == p.category }) }

/**
 * Declared at top level, so this one lock is shared by every MainViewModel instance.
 */
private val productListMutex = Mutex()

/**
 * The transform runs inside the lock on a fresh read, so each save sees the result of the one
 * before it.
 */
private suspend fun MainViewModel.saveProductList(transform: (List<Product>) -> List<Product>) = withContext(Dispatchers.IO) { productListMutex.withLock {
    val products = transform(offlineRepository.getProducts())
    offlineRepository.saveProducts(products)
    _uiState.update { it.copy(products = products, categories = categoriesOf(products)) }
} }

/**
 * Replaces the entry with the same id in place; otherwise appends at the end.
 */
private fun List<Product>.upsert(p: Product) = if (any { it.id == p.id }) map { if (it.id == p.id) p else it } else this + p

fun MainViewModel.addProduct(product: Product) {
    viewModelScope.launch { saveProductList { it.upsert(product) } }
}

/** 分切称重：每一份存为一个称重商品（条码、每kg单价、每kg成本，单位 kg），返回给页面显示的结果文字。 */
suspend fun MainViewModel.saveSplit(source: Product?, pieces: List<SplitPiece>): String? {
    // A null source or no pieces returns a message without saving.
    if (source == null || pieces.isEmpty()) return "没有可保存的分切商品"
    val products = pieces.map {
        // Each piece gets a new random id, so saving again adds new products; every other field is
        // inherited from the source, with per-kg price and cost.
        source.copy(id = UUID.randomUUID().toString(), barcode = it.barcode, name = it.name, price = it.unitPrice,
            cost = it.costPerKg, isWeighted = true, isStandard = false, weight = it.weight, unit = "kg", weightUnit = "kg")
    }
    // All pieces are upserted in a single locked save.
    saveProductList { list -> products.fold(list) { acc, p -> acc.upsert(p) } }
    return "已保存 ${products.size} 个分切商品"
}

/** 新增商品并保存后回调（如加入购物车）。 */
fun MainViewModel.addProductWithSync(product: Product, onSaved: () -> Unit) {
    viewModelScope.launch {
        saveProductList { it.upsert(product) }
        // The dialog is hidden and the callback runs only after the save completes.
        hideAddProductDialog()
        onSaved()
    }
}

fun MainViewModel.updateProduct(product: Product) {
    // updatedAt is stamped on every update, toggles and promotions included.
    viewModelScope.launch { saveProductList { it.upsert(product.copy(updatedAt = System.currentTimeMillis())) } }
}

/** 删除商品：批量删除一次读改存，免得并发保存互相覆盖。 */
fun MainViewModel.deleteProducts(products: List<Product>) {
    // The ids are collected before launch so the filter does not depend on the caller's list
    // later.
    val ids = products.map { it.id }.toSet()
    viewModelScope.launch { saveProductList { l -> l.filterNot { it.id in ids } } }
}

/** 上架/下架切换。 */
fun MainViewModel.toggleProduct(product: Product) = updateProduct(
    product.copy(status = if (product.status == ProductStatus.ACTIVE) ProductStatus.INACTIVE else ProductStatus.ACTIVE)
)

/** 临时商品转正式商品。 */
fun MainViewModel.promoteProductToFormal(product: Product) {
    // The toast is set at once, before the save coroutine finishes.
    updateProduct(product.copy(pendingSync = false))
    _uiState.update { it.copy(toastMessage = "${product.name} 已转为正式商品") }
}

/** 刷新：从云端同步商品后重载本地数据。 */
fun MainViewModel.refreshProducts() {
    viewModelScope.launch {
        // The count is read from state after the sync returns.
        syncProductsFromServer()
        _uiState.update { it.copy(toastMessage = "商品已刷新，共 ${it.products.size} 个") }
    }
}

// ── 价签 ──

private suspend fun MainViewModel.labelTemplate(): LabelTemplate =
    _uiState.value.currentLabelTemplate ?: offlineRepository.getDefaultLabelTemplate()

/**
 * Weight defaults to 0 and price to the product's price; weighAndPrintLabel overrides both.
 */
private fun Product.priceLabel(template: LabelTemplate, weight: Double = 0.0, price: Double = this.price) = PriceLabel(
    barcode = barcode, name = name, price = price, memberPrice = memberPrice, unit = unit, weight = weight,
    origin = origin, spec = spec, grade = grade, isStandard = isStandard, labelTemplate = template,
)

fun MainViewModel.printProductLabel(product: Product) {
    viewModelScope.launch {
        val t = labelTemplate()
        deviceManager.printLabel(listOf(product.priceLabel(t)), PrintProductLabelCallback(this@printProductLabel, t))
    }
}

fun MainViewModel.printProductLabels(products: List<Product>) {
    viewModelScope.launch {
        val t = labelTemplate()
        deviceManager.printLabel(products.map { it.priceLabel(t) }, PrintProductLabelsCallback(this@printProductLabels))
    }
}

/** 按当前秤重打印称重价签（金额 = 每公斤价 × 重量）。 */
fun MainViewModel.weighAndPrintLabel(product: Product) {
    // Weight is read before launch, so the label uses the reading at tap time.
    val w = weightState.value.currentWeight
    // A weight of zero or below stops with a toast and prints nothing.
    if (w <= 0) { _uiState.update { it.copy(toastMessage = "请先放上商品进行称重") }; return }
    viewModelScope.launch {
        val t = labelTemplate()
        // The amount is not rounded here: a per-kg price of 20 at 0.35 kg gives 7.0.
        val amount = Product.toPricePerKg(product.price, product.unit, product.weightUnit) * w
        deviceManager.printLabel(listOf(product.priceLabel(t, w, amount)), WeighAndPrintLabelCallback(this@weighAndPrintLabel, t))
    }
}

// ── 模板 ──

fun MainViewModel.showTemplateManagement() = _uiState.update { it.copy(showTemplateManagement = true) }
fun MainViewModel.hideTemplateManagement() = _uiState.update { it.copy(showTemplateManagement = false) }
fun MainViewModel.showCreateReceiptTemplate() = _uiState.update { it.copy(showReceiptTemplateEditor = true, editingReceiptTemplate = null) }
fun MainViewModel.showCreateLabelTemplate() = _uiState.update { it.copy(showLabelTemplateEditor = true, editingLabelTemplate = null) }
fun MainViewModel.showEditReceiptTemplate(t: ReceiptTemplate) = _uiState.update { it.copy(showReceiptTemplateEditor = true, editingReceiptTemplate = t) }
fun MainViewModel.showEditLabelTemplate(t: LabelTemplate) = _uiState.update { it.copy(showLabelTemplateEditor = true, editingLabelTemplate = t) }
fun MainViewModel.dismissReceiptTemplateEditor() = _uiState.update { it.copy(showReceiptTemplateEditor = false, editingReceiptTemplate = null) }
fun MainViewModel.dismissLabelTemplateEditor() = _uiState.update { it.copy(showLabelTemplateEditor = false, editingLabelTemplate = null) }

fun MainViewModel.saveReceiptTemplate(t: ReceiptTemplate) {
    viewModelScope.launch {
        // The template is upserted by id into the list from state, then the whole list is saved.
        val list = _uiState.value.receiptTemplates.let { l -> if (l.any { it.id == t.id }) l.map { if (it.id == t.id) t else it } else l + t }
        offlineRepository.saveReceiptTemplates(list)
        _uiState.update { it.copy(receiptTemplates = list, showReceiptTemplateEditor = false, editingReceiptTemplate = null, successMessage = "模板已保存") }
    }
}

fun MainViewModel.saveLabelTemplate(t: LabelTemplate) {
    viewModelScope.launch {
        val list = _uiState.value.labelTemplates.let { l -> if (l.any { it.id == t.id }) l.map { if (it.id == t.id) t else it } else l + t }
        offlineRepository.saveLabelTemplates(list)
        _uiState.update { it.copy(labelTemplates = list, showLabelTemplateEditor = false, editingLabelTemplate = null, successMessage = "模板已保存") }
    }
}

/** 模板管理"删除"：从列表移除并保存 */
fun MainViewModel.deleteReceiptTemplate(t: ReceiptTemplate) {
    viewModelScope.launch {
        // Entries matched by DeleteReceiptTemplateMatch are removed and the rest saved.
        val list = _uiState.value.receiptTemplates.filterNot(DeleteReceiptTemplateMatch(t))
        offlineRepository.saveReceiptTemplates(list)
        _uiState.update { it.copy(receiptTemplates = list, successMessage = "模板已删除") }
    }
}

fun MainViewModel.deleteLabelTemplate(t: LabelTemplate) {
    viewModelScope.launch {
        // Entries matched by DeleteLabelTemplateMatch are removed and the rest saved.
        val list = _uiState.value.labelTemplates.filterNot(DeleteLabelTemplateMatch(t))
        offlineRepository.saveLabelTemplates(list)
        _uiState.update { it.copy(labelTemplates = list, successMessage = "模板已删除") }
    }
}

fun MainViewModel.selectReceiptTemplate(t: ReceiptTemplate) {
    // The selection is saved in the background while state updates at once.
    viewModelScope.launch { offlineRepository.saveSelectedReceiptTemplate(t) }
    _uiState.update { it.copy(currentReceiptTemplate = t) }
}

fun MainViewModel.selectLabelTemplate(t: LabelTemplate) {
    viewModelScope.launch { offlineRepository.saveSelectedLabelTemplate(t) }
    _uiState.update { it.copy(currentLabelTemplate = t) }
}

fun MainViewModel.previewReceiptTemplate(t: ReceiptTemplate) = ReceiptTemplateSamplePrint(t, this).preview()

/** 用示例商品按该模板打印一张价签。 */
fun MainViewModel.previewLabelTemplate(t: LabelTemplate) =
    deviceManager.printLabel(listOf(PriceLabel("6901234567890", "示例商品", 12.8, labelTemplate = t)), LabelPreviewResult(this)::invoke)

fun MainViewModel.toggleLabelPrintDirection(t: LabelTemplate) {
    viewModelScope.launch { toggleLabelPrintDirection(t, this@toggleLabelPrintDirection) }
}

/** 商品管理页搜索：本地列表由页面过滤，关键字另查云端商品库补充结果。 */
fun MainViewModel.updateProductSearch(query: String) {
    // A new query clears earlier remote results; the searching flag is set only for non-blank
    // text.
    _uiState.update { it.copy(productSearchQuery = query, remoteSearchResults = emptyList(), remoteSearching = query.isNotBlank()) }
    if (query.isBlank()) return
    viewModelScope.launch {
        // Sends the trimmed keyword and asks for at most 30 results.
        val resp = networkClient.get("/api/products", mapOf("keyword" to query.trim(), "pageSize" to 30))
        // A failed parse yields an empty result list.
        val page = resp.data?.let { runCatching { Gson().fromJson(it, ServerProductPageResponse::class.java) }.getOrNull() }
        val found = page?.data?.list?.map { it.toProduct() } ?: emptyList()
        // Results are dropped if the query has changed meanwhile, so a slower earlier response
        // cannot overwrite a newer one.
        _uiState.update { if (it.productSearchQuery == query) it.copy(remoteSearchResults = found, remoteSearching = false) else it }
    }
}
