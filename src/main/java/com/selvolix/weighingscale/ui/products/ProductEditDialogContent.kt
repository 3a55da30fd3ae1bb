/*
 * Lays out the add or edit product form as a fixed brand-coloured title bar, a scrolling body that
 * takes the remaining height through weight(1f), and a fixed bottom bar with cancel and save.
 * Every field is a MutableState owned by the caller, so this composable only reads and writes them
 * and keeps no state of its own apart from the scroll position. FormField and PickField are
 * RowScope helpers that split each row evenly. The save button hands all states, including the
 * unit-change pair and approval flag, to ProductEditDialogSubmit.
 */
package com.selvolix.weighingscale.ui.products

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductCategory
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace
import kotlinx.coroutines.CoroutineScope

/**
 * 商品编辑表单：类型、条码/名称、分类/单位、价格、库存、品牌/供应商/规格、图片（可手机扫码上传）、保质期、描述。
 * 所有字段都是调用方持有的状态；保存经 ProductEditDialogSubmit 校验后交给 onConfirm。
 */
@Composable
fun ProductEditDialogContent(
    product: Product?,
    onDismiss: () -> Unit,
    TYPE_STANDARD: Int,
    TYPE_NON_STANDARD: Int,
    TYPE_WEIGHTED: Int,
    scope: CoroutineScope,
    context: Context,
    productType: MutableIntState,
    weightUnits: List<String>,
    unit: MutableState<String>,
    barcode: MutableState<String>,
    barcodeError: MutableState<String?>,
    name: MutableState<String>,
    nameError: MutableState<String?>,
    showCategoryDropdown: MutableState<Boolean>,
    categories: List<ProductCategory>,
    category: MutableState<String>,
    price: MutableState<String>,
    priceError: MutableState<String?>,
    cost: MutableState<String>,
    suggestPrice: MutableState<String>,
    stock: MutableState<String>,
    showUnitDropdown: MutableState<Boolean>,
    units: List<String>,
    brand: MutableState<String>,
    supplier: MutableState<String>,
    spec: MutableState<String>,
    imageUrl: MutableState<String>,
    showQrUpload: MutableState<Boolean>,
    qrBitmap: MutableState<Bitmap?>,
    qrError: MutableState<String>,
    qrStatus: MutableState<String>,
    safeStock: MutableState<String>,
    hasExpiry: MutableState<Boolean>,
    productionDateText: MutableState<String>,
    shelfLifeText: MutableState<String>,
    shelfError: MutableState<String?>,
    description: MutableState<String>,
    unitChangeConfirm: MutableState<Pair<String, String>?>,
    onConfirm: (Product) -> Unit,
    unitChangeApproved: MutableState<Boolean>
) {
    Column(Modifier.fillMaxSize()) {
        // ── 标题栏 ──
        Row(
            Modifier.fillMaxWidth().background(PosColor.brand).padding(horizontal = PosSpace.lg, vertical = PosSpace.sm),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null product only switches the title to 新增商品 here; this composable does not copy
            // product fields into the states.
            Text(if (product == null) "新增商品" else "编辑商品", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = PosColor.white)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭", tint = PosColor.white) }
        }

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(PosSpace.lg),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // ── 商品类型 ──
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("商品类型", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The three type ids come from the caller and the chips compare them by value.
                // Choosing the weighted type also forces the unit into weightUnits, e.g. 个 becomes
                // weightUnits.first(), which needs a non-empty list.
                listOf(TYPE_STANDARD to "标准商品", TYPE_NON_STANDARD to "非标商品", TYPE_WEIGHTED to "称重商品").forEach { (type, label) ->
                    FilterChip(
                        selected = productType.intValue == type,
                        onClick = {
                            productType.intValue = type
                            // 称重商品只能用重量单位
                            if (type == TYPE_WEIGHTED && unit.value !in weightUnits) unit.value = weightUnits.first()
                        },
                        label = { Text(label) }
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The barcode label gets a star only for standard products; FormField's default
                // handler clears the error whenever the text changes.
                FormField(barcode, if (productType.intValue == TYPE_STANDARD) "条码 *" else "条码", barcodeError)
                FormField(name, "商品名称 *", nameError)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PickField(category, "分类", showCategoryDropdown, categories.map { it.name }) { category.value = it }
                // Picking a unit from the menu drops any pending unit-change prompt, so the next
                // save runs the check again; typing in the field only updates the text.
                PickField(unit, "单位", showUnitDropdown, units) {
                    unit.value = it
                    unitChangeConfirm.value = null
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // For weighted goods the label shows the price per current unit, e.g. 售价 (元/kg) *.
                // Price and cost use handlers from ProductEditDialogPriceChange and
                // ProductEditDialogCostChange instead of FormField's default one.
                FormField(price, if (productType.intValue == TYPE_WEIGHTED) "售价 (元/${unit.value}) *" else "售价 *", priceError, ProductEditDialogPriceChange(price, priceError))
                FormField(cost, "成本价", onChange = ProductEditDialogCostChange(cost))
                FormField(suggestPrice, "建议售价")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FormField(stock, "库存")
                FormField(safeStock, "安全库存")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FormField(brand, "品牌")
                FormField(supplier, "供应商")
                FormField(spec, "规格")
            }

            // ── 商品图片 ──
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The preview appears only for a non-blank URL, and Coil's AsyncImage loads it
                // into a 64dp rounded box.
                if (imageUrl.value.isNotBlank()) {
                    AsyncImage(model = imageUrl.value, contentDescription = "商品图片", modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)))
                }
                FormField(imageUrl, "商品图片 URL")
                // The click handler is built from the coroutine scope, context, QR states and
                // imageUrl, so the upload flow works on the same states the form shows.
                OutlinedButton(onClick = ProductEditDialogQrUpload(scope, showQrUpload, qrBitmap, qrError, qrStatus, context, imageUrl)) {
                    Icon(Icons.Default.QrCode, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("手机扫码上传")
                }
            }

            // ── 保质期 ──
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("保质期管理", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Toggling expiry clears any shelf-life error, so an old message does not stay on
                // screen.
                Switch(checked = hasExpiry.value, onCheckedChange = { hasExpiry.value = it; shelfError.value = null })
            }
            // When expiry is off, the date and shelf-life fields are hidden, but their text stays
            // in the caller's states.
            if (hasExpiry.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    FormField(productionDateText, "生产日期 (yyyy-MM-dd)")
                    FormField(shelfLifeText, "保质期（天）", shelfError)
                }
            }
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                label = { Text("商品描述") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth()
            )
            // The warning shows while unitChangeConfirm holds a (from, to) pair; picking a unit
            // from the menu clears the pair.
            unitChangeConfirm.value?.let { (from, to) ->
                Text("单位将由「$from」改为「$to」，再次点击保存确认修改", fontSize = 13.sp, color = PosColor.warningDark)
            }
        }

        // ── 底栏 ──
        Row(Modifier.fillMaxWidth().padding(PosSpace.lg), horizontalArrangement = Arrangement.End) {
            OutlinedButton(onClick = onDismiss) { Text("取消") }
            Spacer(Modifier.width(12.dp))
            // The same state objects shown above go to ProductEditDialogSubmit with
            // unitChangeApproved and unitChangeConfirm, and the button text comes from
            // ProductEditDialogSaveLabel.
            Button(
                onClick = ProductEditDialogSubmit(
                    TYPE_STANDARD, TYPE_WEIGHTED, product, onConfirm, productType, barcode, barcodeError, name, nameError,
                    price, priceError, shelfLifeText, hasExpiry, productionDateText, shelfError, unit, unitChangeApproved,
                    unitChangeConfirm, category, suggestPrice, cost, stock, brand, supplier, spec, imageUrl, description, safeStock
                )
            ) { ProductEditDialogSaveLabel(unitChangeConfirm) }
        }
    }
}

/** 单行输入框；有错误时显示在下方 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.FormField(
    state: MutableState<String>,
    label: String,
    error: MutableState<String?>? = null,
    onChange: (String) -> Unit = { state.value = it; error?.value = null }
) = OutlinedTextField(
    value = state.value,
    onValueChange = onChange,
    label = { Text(label) },
    isError = error?.value != null,
    supportingText = error?.value?.let { { Text(it) } },
    singleLine = true,
    modifier = Modifier.weight(1f)
)

/** 可输入、也可从下拉列表选择的字段 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.PickField(
    state: MutableState<String>,
    label: String,
    expanded: MutableState<Boolean>,
    options: List<String>,
    onPick: (String) -> Unit
) = Box(Modifier.weight(1f)) {
    // Free text is allowed. The trailing arrow opens the menu by setting expanded, and its content
    // description is 选择 followed by the label.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        trailingIcon = { IconButton(onClick = { expanded.value = true }) { Icon(Icons.Default.ArrowDropDown, contentDescription = "选择$label") } },
        modifier = Modifier.fillMaxWidth()
    )
    // Tapping outside only hides the menu; choosing an option calls onPick first and then hides
    // it.
    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        options.forEach { option ->
            DropdownMenuItem(text = { Text(option) }, onClick = { onPick(option); expanded.value = false })
        }
    }
}
