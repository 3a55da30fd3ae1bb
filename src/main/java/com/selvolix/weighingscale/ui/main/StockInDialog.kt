package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

/** 入库：扫码或按名称/条码查找商品，输入进货数量后确认。 */
@Composable
internal fun StockInDialog(
    localProducts: List<Product>,
    candidates: List<Product>,
    barcodeFlow: Flow<String>,
    onSearchName: (String) -> Unit,
    onStockIn: (String, Int, (Boolean, String?) -> Unit) -> Unit,
    onStockInProduct: (Product, Int, (Boolean, String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val barcode = remember { mutableStateOf("") }
    val nameQuery = remember { mutableStateOf("") }
    val quantity = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Product?>(null) }
    val message = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val skipSearchOnce = remember { mutableStateOf(false) }
    LaunchedEffect(barcodeFlow) {
        barcodeFlow.collect(stockInDialogCollector(localProducts, onSearchName, selected, nameQuery, barcode, message))
    }
    // 名称输入停顿后再查找；选中商品回填名称时跳过一次
    LaunchedEffect(nameQuery.value) {
        if (skipSearchOnce.value) skipSearchOnce.value = false
        else if (nameQuery.value.isNotBlank()) { delay(300); onSearchName(nameQuery.value) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(Modifier.padding(16.dp).width(400.dp)) {
                Text("商品入库", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(barcode.value, StockInDialogBarcodeChange(barcode, selected), Modifier.fillMaxWidth(), label = { Text("条码") }, singleLine = true)
                OutlinedTextField(
                    nameQuery.value, StockInDialogNameChanged(onSearchName, nameQuery, selected), Modifier.fillMaxWidth(),
                    label = { Text("商品名称/条码查找") }, singleLine = true,
                    trailingIcon = { StockInDialogClearIcon(onSearchName, nameQuery, selected) },
                )
                if (selected.value == null && candidates.isNotEmpty()) Column(Modifier.heightIn(max = 240.dp)) {
                    StockInDialogCandidateList(candidates, onSearchName, selected, barcode, skipSearchOnce, nameQuery, message).run { Content() }
                }
                OutlinedTextField(quantity.value, { quantity.value = it }, Modifier.fillMaxWidth(), label = { Text("进货数量") }, singleLine = true)
                if (message.value.isNotEmpty()) Text(message.value, color = PosColor.ink500, fontSize = 13.sp)
                Row(Modifier.padding(top = 8.dp)) {
                    TextButton(onDismiss, Modifier.weight(1f)) { Text("关闭") }
                    Button(
                        StockInDialogConfirm(selected.value, onStockInProduct, onStockIn, quantity, message, barcode, loading, onSearchName, nameQuery, selected),
                        Modifier.weight(1f), enabled = !loading.value,
                    ) { StockInDialogButtonLabel(loading) }
                }
            }
        }
    }
}
