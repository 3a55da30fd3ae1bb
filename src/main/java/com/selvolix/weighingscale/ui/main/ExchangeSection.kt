/*
 * Draws the 1元换购 (one-yuan exchange) panel. It reads every value from the State objects passed in
 * and sends every change through MainViewModel calls. Which part is shown depends on exchangeEvent
 * and exchangeResult. When both are null the barcode can be typed and checked. When only the event
 * is set, the match details, a quantity stepper and the purchase options appear. When a result
 * exists, a summary with exit and restart buttons replaces them. The error text sits outside these
 * phases and shows whenever it is non-null.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.ExchangeEvent
import com.selvolix.weighingscale.data.model.ExchangeResult
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Every input arrives as a State rather than a plain value, so each .value read inside this
 * composable subscribes it to recomposition when the ViewModel updates that state.
 */
@Composable
fun ExchangeSection(
    exchangeFocusRequester: FocusRequester,
    viewModel: MainViewModel,
    exchangeBarcode: State<String>,
    isChecking: State<Boolean>,
    exchangeEvent: State<ExchangeEvent?>,
    exchangeResult: State<ExchangeResult?>,
    exchangeError: State<String?>,
    exchangeQty: State<Int>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both mode buttons take half the row through weight(1f).
        // MainScreenSwitchToDouyin(viewModel) runs during composition, and its return value
        // becomes the click handler, so it has to return a function rather than act on the spot.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = { },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand)
            ) { Text("1元换购") }

            OutlinedButton(
                onClick = MainScreenSwitchToDouyin(viewModel),
                modifier = Modifier.weight(1f)
            ) { Text("抖音验券") }
        }

        // ── 条码输入 ─────────────────────────────────
        OutlinedTextField(
            value = exchangeBarcode.value,
            onValueChange = { viewModel.onExchangeBarcodeChange(it) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(exchangeFocusRequester),
            label = { Text("匹配条码（换购商品 或 对应主商品条码）") },
            singleLine = true,
            enabled = !isChecking.value && exchangeEvent.value == null && exchangeResult.value == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            keyboardActions = KeyboardActions(onDone = { viewModel.checkExchange() })
        )

        // The check button exists only in the input phase, which is also the only phase where the
        // barcode field above is editable. It needs a non-blank barcode and no check in flight.
        // Pressing Done on the keyboard calls checkExchange without that blank test.
        if (exchangeEvent.value == null && exchangeResult.value == null) {
            Button(
                onClick = { viewModel.checkExchange() },
                modifier = Modifier.fillMaxWidth(),
                enabled = exchangeBarcode.value.isNotBlank() && !isChecking.value,
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.warning)
            ) { Text(if (isChecking.value) "检查中…" else "检查条码") }
        }

        // The error stays outside the phase conditions, so a message is shown alongside whichever
        // phase is current.
        exchangeError.value?.let { msg ->
            Text(
                text = msg,
                color = PosColor.danger,
                fontSize = 13.sp,
                modifier = Modifier.padding(4.dp)
            )
        }

        // The matched phase needs an event and no result yet. Once a result arrives, the result
        // block below replaces this one.
        if (exchangeEvent.value != null && exchangeResult.value == null) {
            androidx.compose.material3.Divider()
            Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("✅ 该商品支持1元换购！", color = PosColor.success, fontWeight = FontWeight.Bold)
                // The enclosing condition has just checked that the event is non-null, so the
                // assertion holds for this composition pass.
                val event = exchangeEvent.value!!
                val mainName = event.main_product_name
                // An empty main_product_name falls back to product_name. For example, main "" and
                // product "可乐" displays 购买主商品：可乐.
                Text("购买主商品：${if (mainName.isEmpty()) event.product_name else mainName}",
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (event.main_product_barcode.isNotEmpty()) {
                    Text("主商品条码：${event.main_product_barcode}", fontSize = 11.sp, color = PosColor.ink500)
                }
                val exchangeName = event.exchange_product_name
                // exchange_product_name may be null, so isNullOrEmpty is used. The exchange
                // barcode line is nested inside this check and only appears when a name is
                // present.
                if (!exchangeName.isNullOrEmpty()) {
                    Text("1元换购：${event.exchange_product_name}", fontSize = 13.sp, color = PosColor.warning)
                    val exBarcode = event.exchange_product_barcode
                    if (!exBarcode.isNullOrEmpty()) {
                        Text("换购品条码：${event.exchange_product_barcode}", fontSize = 11.sp, color = PosColor.ink500)
                    }
                }
                // "%.2f" always shows two decimals, so an original_price of 3.5 displays as ¥3.50.
                Text(
                    "原价: ¥${"%.2f".format(event.original_price)} → 换购价: ¥${"%.2f".format(event.exchange_price)}",
                    fontSize = 13.sp, color = PosColor.warning, fontWeight = FontWeight.Bold
                )
                Text("主商品当前库存: ${event.stock}件", fontSize = 12.sp, color = PosColor.ink500)
                // Only the exact value "exchange" is labelled as an exchange-item scan. Any other
                // matched_by value is labelled as the main-item barcode.
                val scanType = if (event.matched_by == "exchange") "换购商品条码" else "主商品条码"
                Text("本次扫码：$scanType", fontSize = 11.sp, color = PosColor.ink400)

                // ── 换购数量 ────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("换购数量", fontSize = 13.sp)
                    // The quantity is kept within 1 to 99 only by disabling the minus button at 1
                    // and the plus button at 99. The ViewModel receives the current value plus or
                    // minus one.
                    OutlinedButton(
                        onClick = { viewModel.onExchangeQuantityChange(exchangeQty.value - 1) },
                        enabled = exchangeQty.value > 1,
                        modifier = Modifier.size(48.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("−", fontSize = 22.sp) }
                    Text(
                        text = "${exchangeQty.value}",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(40.dp),
                        textAlign = TextAlign.Center
                    )
                    OutlinedButton(
                        onClick = { viewModel.onExchangeQuantityChange(exchangeQty.value + 1) },
                        enabled = exchangeQty.value < 99,
                        modifier = Modifier.size(48.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("＋", fontSize = 22.sp) }
                    Spacer(Modifier.weight(1f))
                    // The line total is exchange_price times quantity. For example, 1.0 × 3
                    // displays as 合计 ¥3.00.
                    Text(
                        "合计 ¥${"%.2f".format(event.exchange_price * exchangeQty.value)}",
                        fontSize = 14.sp, color = PosColor.warning, fontWeight = FontWeight.Bold
                    )
                }
                // This warns when the requested quantity exceeds stock, for example stock 2
                // against quantity 3. The add-to-cart and direct-payment buttons below use the
                // matching stock >= quantity test, so they are disabled exactly while this warning
                // shows.
                if (event.stock < exchangeQty.value) {
                    Text(
                        "⚠ 库存不足：当前仅 ${event.stock} 件，无法换购 ${exchangeQty.value} 件，请减少数量或先补货",
                        fontSize = 12.sp, color = PosColor.danger, fontWeight = FontWeight.Bold
                    )
                }
            }
            androidx.compose.material3.Divider()
            // LocalContext.current can only be read during composition, not inside onClick, so the
            // context is captured here for the cart toast.
            val ctx = androidx.compose.ui.platform.LocalContext.current
            // AddExchangeToCart(viewModel, ctx) is evaluated during composition to build the click
            // handler, which is why ctx is captured beforehand.
            Button(
                onClick = AddExchangeToCart(viewModel, ctx),
                modifier = Modifier.fillMaxWidth(),
                enabled = exchangeEvent.value!!.stock >= exchangeQty.value,
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand)
            ) {
                // The ?: 0.0 fallback keeps the label computable if the event becomes null during
                // this pass, showing ¥0.00.
                Text("换购 ${exchangeQty.value} 件 · 加入购物车 ¥${"%.2f".format((exchangeEvent.value?.exchange_price ?: 0.0) * exchangeQty.value)}")
            }
            // The hint separates the two paths. The button above adds the exchange to the cart for
            // one combined checkout, while the button below takes payment for the exchange item
            // alone.
            Text(
                text = "顾客还买其他商品时用上方按钮，随购物车一次结算；只单独买换购品可用下方直接收款",
                fontSize = 11.sp,
                color = PosColor.ink400
            )
            // Direct payment uses the same stock gate as adding to the cart.
            OutlinedButton(
                onClick = { viewModel.startExchangePayment() },
                modifier = Modifier.fillMaxWidth(),
                enabled = exchangeEvent.value!!.stock >= exchangeQty.value
            ) { Text("只买换购品 · 单独收款") }
            // This discards the current match through clearExchangeState.
            OutlinedButton(
                onClick = { viewModel.clearExchangeState() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("本次不换购主商品") }
        }

        // The result phase depends only on exchangeResult. Because the matched block requires a
        // null result, the two never render together.
        if (exchangeResult.value != null) {
            androidx.compose.material3.Divider()
            Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("🎉 换购成功！", color = PosColor.success, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Each field re-reads exchangeResult.value with an assertion, relying on the
                // non-null check of the enclosing if.
                Text("单号: ${exchangeResult.value!!.exchange_no}", fontSize = 12.sp, color = PosColor.ink500)
                Text("商品: ${exchangeResult.value!!.product_name}", fontSize = 13.sp)
                Text(
                    "数量: ${exchangeResult.value!!.quantity}件 × ¥${"%.2f".format(exchangeResult.value!!.unit_price)}",
                    fontSize = 13.sp
                )
                // Amount and unit price are formatted to two decimals, like the totals in the
                // matched phase.
                Text("金额: ¥${"%.2f".format(exchangeResult.value!!.total_amount)}", fontSize = 14.sp, color = PosColor.warning, fontWeight = FontWeight.Bold)
                Text("剩余库存: ${exchangeResult.value!!.new_stock}件", fontSize = 12.sp, color = PosColor.ink500)
                Text("日期: ${exchangeResult.value!!.exchange_date}", fontSize = 12.sp, color = PosColor.ink500)
            }
            androidx.compose.material3.Divider()
            // Closing leaves the screen, while clearing stays here for another exchange.
            Button(
                onClick = { viewModel.onCloseExchangeDialog() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.warning)
            ) { Text("返回首页") }
            // This calls clearExchangeState, the same reset used by the decline button in the
            // matched phase.
            OutlinedButton(
                onClick = { viewModel.clearExchangeState() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("继续新换购") }
        }
    }
}
