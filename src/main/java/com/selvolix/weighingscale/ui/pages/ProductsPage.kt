/*
 * Shows the product management screen: search field and action buttons, category tabs, a lazy list
 * of product rows, an optional batch bar and a per-product action dialog. Typed text and the
 * searchBarcode flow both feed the same TextFieldValue state, and typing also reports through
 * onSearchChange. Filtering runs in memory against lowercase keys for name, barcode, pinyin
 * initials and pinyinKey, combined with the selected category name. Batch mode tracks selected
 * product ids; a row callback sets acting, which opens a dialog whose buttons call onEdit,
 * onToggle or onDelete. Label printing defaults to no-op callbacks.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductCategory
import com.selvolix.weighingscale.data.model.ProductStatus
import com.selvolix.weighingscale.ui.components.PosEmptyState
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.util.PinyinUtils
import kotlinx.coroutines.flow.Flow

/**
 * 商品管理：按分类页签筛选，按名称/条码/拼音首字母搜索（扫码枪扫入的条码填入搜索框），
 * 新增/编辑、上架/下架、删除，打印价签（可批量），临时商品转正式，从云端刷新。
 */
@Composable
fun ProductsPage(
    products: List<Product>,
    searchBarcode: Flow<String>,
    onSearchChange: (String) -> Unit,
    onEdit: (Product?) -> Unit,
    onPromote: (Product) -> Unit,
    onDelete: (List<Product>) -> Unit,
    onToggle: (Product) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    categories: List<ProductCategory> = emptyList(),
    onPrintLabel: (Product) -> Unit = NoPrintLabel,
    onPrintLabels: (List<Product>) -> Unit = NoPrintLabels
) {
    val searchQuery = remember { mutableStateOf(TextFieldValue("")) }
    // Keyed on the flow instance, so a new flow restarts collection, and collection is cancelled
    // when the page leaves composition.
    LaunchedEffect(searchBarcode) { searchBarcode.collect(SearchQueryCollector(onSearchChange, searchQuery)) }
    // An empty category means no category filter and selects the "全部" tab.
    var category by remember { mutableStateOf("") }
    var batchMode by remember { mutableStateOf(false) }
    // Holds product ids, not Product objects, so selection survives edits that replace product
    // instances.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var acting by remember { mutableStateOf<Product?>(null) }

    // Keys are rebuilt only when the products list changes, so pinyin initials are not recomputed
    // on each keystroke.
    val entries = remember(products) {
        products.map {
            SearchEntry(it, it.name.lowercase(), it.barcode.lowercase(), PinyinUtils.getPinyinInitials(it.name).lowercase(), it.pinyinKey.lowercase())
        }
    }
    // Trimmed and lowercased to match the lowercase keys, so " PG " becomes "pg"; an empty query
    // matches every product in the category.
    val q = searchQuery.value.text.trim().lowercase()
    val shown = entries.filter {
        (category.isEmpty() || it.product.category == category) && (q.isEmpty() || it.nameLower.contains(q) ||
            it.barcodeLower.contains(q) || it.initials.contains(q) || it.pinyinKeyLower.contains(q))
    }.map { it.product }

    Column(modifier.background(PosColor.bg100).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                searchQuery.value, { searchQuery.value = it; onSearchChange(it.text) }, Modifier.weight(1f),
                singleLine = true, placeholder = { Text("商品名称 / 条码 / 拼音首字母") }
            )
            OutlinedButton(onClick = onRefresh) { Text("刷新") }
            // Toggling batch mode either way clears the selection.
            OutlinedButton(onClick = { batchMode = !batchMode; selected = emptySet() }) { Text(if (batchMode) "退出批量" else "批量") }
            Button(onClick = { onEdit(null) }) { AddProductButtonContent(this) }
        }
        if (batchMode && selected.isNotEmpty()) {
            // Taken from the full products list rather than shown, so selected products hidden by
            // the current search or tab are still printed or deleted; ids no longer in products
            // drop out.
            val picked = products.filter { it.id in selected }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onPrintLabels(picked) }) { Text("打印价签(${picked.size})") }
                // The selection is cleared right after the delete request.
                OutlinedButton(onClick = { onDelete(picked); selected = emptySet() }) { DeleteProductLabel(this) }
            }
        }
        // indexOfFirst gives -1 for an empty or unknown category, so tabIndex becomes 0, the "全部"
        // tab; with categories [A, B] and category B it is 2.
        val tabIndex = categories.indexOfFirst { it.name == category } + 1
        ScrollableTabRow(tabIndex, containerColor = PosColor.bg100, edgePadding = 0.dp) {
            // The count is the total product count, not the filtered one.
            Tab(category.isEmpty(), { category = "" }, text = { Text("全部(${products.size})") })
            categories.forEach { CategoryTabItem(it.name == category, { name -> category = name }, it)() }
        }
        if (shown.isEmpty()) {
            PosEmptyState(Icons.Default.Inventory2, "暂无商品")
        } else {
            LazyColumn(Modifier.weight(1f)) {
                items(shown.size, key = IndexedItemsKey(ProductItemKey, shown), contentType = IndexedItemsContentType(shown)) {
                    IndexedItemsItem(
                        shown, selected, batchMode,
                        { id, on -> selected = if (on) selected + id else selected - id },
                        { acting = it }, onPrintLabel, onPromote
                    )(this, it)
                }
            }
        }
    }

    // Each dialog button sets acting to null before calling out, so the dialog closes whatever the
    // callback does; p is the product captured when acting was set.
    acting?.let { p ->
        AlertDialog(
            onDismissRequest = { acting = null },
            title = { Text(p.name) },
            text = { Text("条码 ${p.barcode}　售价 ¥${formatMoney(p.price)}　库存 ${p.stock}") },
            confirmButton = { Button(onClick = { acting = null; onEdit(p) }) { EditIconContent(); Text("编辑") } },
            dismissButton = {
                Row {
                    // ACTIVE products offer "下架", any other status offers "上架".
                    TextButton(onClick = { acting = null; onToggle(p) }) { Text(if (p.status == ProductStatus.ACTIVE) "下架" else "上架") }
                    TextButton(onClick = { acting = null; onDelete(listOf(p)) }) { DeleteProductLabel(this) }
                }
            }
        )
    }
}
