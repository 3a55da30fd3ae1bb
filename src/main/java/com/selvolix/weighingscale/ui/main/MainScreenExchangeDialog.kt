package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.ui.components.DouyinVerifyDialog
import com.selvolix.weighingscale.ui.theme.PosColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 兑奖中心弹窗（1元换购 / 抖音验券）与店内码弹窗，按 VM 状态显示。 */
@Composable
internal fun MainScreenExchangeDialogs(viewModel: MainViewModel, state: MainUiState) {
    val show = viewModel.showExchangeDialog.collectAsState()
    if (show.value) {
        val c = viewModel.exchangeCenter
        val result = c.result.collectAsState()
        val focus = remember { FocusRequester() }
        DisposableEffect(Unit, effect = MainScreenExchangeDialogEffect)
        AlertDialog(
            onDismissRequest = MainScreenCloseExchange(viewModel),
            confirmButton = { MainScreenExchangeDialogButtons(viewModel, result)() },
            title = { Text("兑奖中心") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    ExchangeSection(focus, viewModel, c.barcode.collectAsState(), c.isChecking.collectAsState(), c.event.collectAsState(),
                        result, c.error.collectAsState(), c.qty.collectAsState())
                }
                MainScreenExchangeCenterFocusEffect(focus, show)
            },
        )
    }
    if (state.showDouyinVerifyDialog) DouyinVerifyDialog(viewModel, CloseDouyinVerifyAction(viewModel), SwitchExchangeCenterToRedeemAction(viewModel))
    if (state.showStoreCodeDialog) StoreCodeDialog(viewModel, state)
}

/** 店内码：输入条码、生产日期、数量，生成店内码并打印标签 */
@Composable
private fun StoreCodeDialog(viewModel: MainViewModel, state: MainUiState) {
    val barcode = remember { mutableStateOf(state.pendingStoreCodeBarcode) }
    val productionDate = remember {
        mutableStateOf(state.pendingStoreCodeProductionDate.ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) })
    }
    val qty = remember { mutableStateOf("1") }
    val message = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = CloseStoreCodeDialogAction(viewModel),
        title = { Text("店内码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(barcode.value, { barcode.value = it }, label = { Text("商品条码") }, singleLine = true)
                OutlinedTextField(productionDate.value, ProductionDateSetter(productionDate), label = { Text("生产日期") }, singleLine = true)
                OutlinedTextField(qty.value, { qty.value = it.filter(Char::isDigit) }, label = { Text("数量") }, singleLine = true)
                if (message.value.isNotEmpty()) Text(message.value, color = PosColor.ink500)
            }
        },
        confirmButton = {
            Button(
                onClick = { GenerateStoreCodeAction(viewModel)(barcode.value.trim(), productionDate.value, qty.value.toIntOrNull() ?: 0) { message.value = it.message } },
                enabled = barcode.value.isNotBlank() && (qty.value.toIntOrNull() ?: 0) > 0,
            ) { Text("生成并打印") }
        },
        dismissButton = { TextButton(CloseStoreCodeDialogAction(viewModel)) { Text("关闭") } },
    )
}
