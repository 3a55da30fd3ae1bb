/*
 * Draws one row of the product table from a single Product and flags, sending every action up
 * through callbacks. Fixed-width cells for index, stock and status and weighted cells for name
 * (2), barcode (1.5), category (1) and price (1) share the width, so the row lines up with any
 * header built with the same sizes. A product with pendingSync gets an unsynced tag under its name
 * and a promote button at the end.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductStatus
import com.selvolix.weighingscale.ui.theme.PosColor

/** 商品表格的一行：序号、名称（临时商品带“未同步”标记）、条码、分类、售价、库存、状态，以及打印价签、转正式。 */
@Composable
internal fun ProductTableRow(
    rowIndex: Int,
    product: Product,
    isSelected: Boolean,
    showCheckbox: Boolean,
    onToggleSelect: (Boolean) -> Unit,
    onClick: () -> Unit,
    onPrintLabel: () -> Unit,
    onPromote: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The checkbox appears only when showCheckbox is true, and its new checked value goes to
        // onToggleSelect.
        if (showCheckbox) Checkbox(isSelected, onToggleSelect)
        // rowIndex is zero-based and shown one-based, so index 0 displays "1".
        Text("${rowIndex + 1}", Modifier.width(32.dp), color = PosColor.ink500, fontSize = 12.sp)
        Column(Modifier.weight(2f)) {
            Text(product.name, fontWeight = FontWeight.Medium, maxLines = 1)
            // The tag and the promote button below both depend on pendingSync, so they always
            // appear together.
            if (product.pendingSync) UnsyncedHeadquartersLabel()
        }
        Text(product.barcode, Modifier.weight(1.5f), color = PosColor.ink600, fontSize = 13.sp)
        Text(product.category, Modifier.weight(1f), color = PosColor.ink600, fontSize = 13.sp)
        // Price is followed by a slash and the product's own unit.
        Text("¥${formatMoney(product.price)}/${product.unit}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text("${product.stock}", Modifier.width(56.dp), fontSize = 13.sp)
        // ACTIVE shows "上架" in successDark; any other status shows "下架" in grey.
        Text(
            if (product.status == ProductStatus.ACTIVE) "上架" else "下架", Modifier.width(40.dp), fontSize = 13.sp,
            color = if (product.status == ProductStatus.ACTIVE) PosColor.successDark else PosColor.ink500
        )
        // The IconButton handles its own click, so printing a label does not also fire the row's
        // onClick.
        IconButton(onClick = onPrintLabel) { Icon(Icons.Default.Print, contentDescription = "打印价签") }
        if (product.pendingSync) TextButton(onClick = onPromote) { ConvertToFormalLabel(this) }
    }
}
