/*
 * Renders a modal scan-to-pay dialog for one ScanPayState: a title, the amount due, a banner
 * picked from the status string, and a cancel or done button. The dialog's Card takes keyboard
 * focus, so key-down events from a scanner that acts as a keyboard reach it and are passed on to
 * the caller through onKeyEvent. The caller drives the dialog by swapping in new ScanPayState
 * values, and each recomposition redraws the banner and button to match. While state.loading is
 * true, the dialog cannot be dismissed by any of its close paths.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.ui.main.ScanPayState
import com.selvolix.weighingscale.ui.theme.PosColor
import java.text.DecimalFormat

/**
 * 扫码收款弹窗。
 *
 * 扫码枪作为键盘设备把码字符按键输入注入当前焦点，本对话框通过 [onKeyEvent]
 * 把每次按下的键码和字符回传给调用方。
 *
 * UI 紧凑：仅显示应收金额 + 状态提示 + 取消按钮。
 */
@Composable
fun ScanPayDialog(
    state: ScanPayState,
    onDismiss: () -> Unit,
    /**
     * 扫码枪键盘事件回传。第一个参数是键码；第二个参数优先取按键的 displayLabel，
     * 取不到时回退为 unicodeChar，都没有时为 '\u0000'。每次 KEY_DOWN 都触发。
     */
    onKeyEvent: (Int, Char) -> Boolean = { _, _ -> false }
) {
    // The requester is remembered so one instance lives across recompositions. It must be attached
    // to the Card through focusRequester before requestFocus runs; calling requestFocus first
    // would throw.
    val focus = remember { FocusRequester() }

    // Back presses and taps outside the dialog are ignored while a payment is loading. The
    // remember is keyed on state and onDismiss so the lambda is rebuilt when either changes;
    // otherwise it would keep reading the loading flag from the first state it captured.
    val safeOnDismiss = remember(state, onDismiss) { { if (!state.loading) onDismiss() } }
    Dialog(onDismissRequest = safeOnDismiss) {
        // 弹窗一打开就把焦点拉到对话框容器上，让扫码枪 KEY 事件能传到内部（在弹窗内容里请求，此时 Card 已挂上）。
        LaunchedEffect(Unit) { focus.requestFocus() }
        // Preview key handling only sees events once this Card holds focus, which is why focusable
        // and focusRequester come before onPreviewKeyEvent in the chain. Key-up and other non-down
        // events return false, so they carry on to the normal handlers unconsumed.
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = 420.dp)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // The keyCode is taken from the underlying Android KeyEvent, not from the
                    // Compose key, so callers receive platform KEYCODE_* values.
                    val keyCode = ev.nativeKeyEvent.keyCode
                    // 优先用 displayLabel，回退 unicodeChar。
                    val ch: Char = try {
                        // A display label of Char.MIN_VALUE means the key has no printable label,
                        // so the code falls back to the Unicode character below. For example, a
                        // digit key yields its digit from the label.
                        val label = ev.nativeKeyEvent.keyCharacterMap?.getDisplayLabel(keyCode)
                        if (label != null && label != Char.MIN_VALUE) label
                        else {
                            val cp = ev.nativeKeyEvent.unicodeChar
                            if (cp > 0) cp.toChar() else Char.MIN_VALUE
                        }
                    } catch (_: Exception) { Char.MIN_VALUE }
                    // Whatever the callback returns is returned from the preview handler, so the
                    // caller decides whether each key-down is consumed. The default callback
                    // returns false for every key.
                    onKeyEvent(keyCode, ch)
                }
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Any payment method other than the three scan wallets gets the generic scan
                // title.
                val title = when (state.method) {
                    PaymentMethod.WECHAT -> "微信收款"
                    PaymentMethod.ALIPAY -> "支付宝收款"
                    PaymentMethod.UNION_PAY -> "云闪付收款"
                    else -> "扫码收款"
                }
                Text(
                    title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "请扫描顾客付款码",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(20.dp))

                // 当前应收金额
                val amountText = "¥" + DecimalFormat("#,##0.00").format(state.amount)
                // amountText uses a grouped pattern with two fixed decimals, so 1234.5 is shown as
                // ¥1,234.50. Separators follow the default locale's symbols because DecimalFormat
                // is built from a pattern only.
                Text(
                    amountText,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    color = PosColor.dangerDark
                )
                Text(
                    "应收金额",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Below, status is matched against literal strings. Any value other than the four
                // named ones falls back to the waiting banner.
                Spacer(Modifier.height(24.dp))

                // 状态提示区
                when (state.status) {
                    "WAITING_SCAN" -> WaitingScanBanner()
                    "PAYING" -> PayingBanner()
                    "PAID" -> PaidBanner(state)
                    "ERROR" -> ErrorBanner(state)
                    else -> WaitingScanBanner()
                }

                // The mock-mode note appears only while waiting for a scan, never during paying,
                // paid or error.
                if (state.status == "WAITING_SCAN" && state.mock) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "模拟模式：扫码后直接到账",
                        fontSize = 12.sp,
                        color = PosColor.warning
                    )
                }

                // The button calls onDismiss directly, not safeOnDismiss. The click is still
                // blocked during loading because enabled is false.
                Spacer(Modifier.height(16.dp))

                // 取消 / 完成按钮
                TextButton(
                    onClick = onDismiss,
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The button label changes to the done wording only for PAID. Every other
                    // status shows cancel.
                    Text(
                        if (state.status == "PAID") "完成" else "取消",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * A fixed prompt telling the operator to scan the customer's code or have the customer tap the
 * device. It takes no state.
 */
@Composable
private fun WaitingScanBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosColor.brandSoft, RoundedCornerShape(12.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "请用扫码枪扫顾客付款码，或请顾客用手机碰一碰 N5D 设备",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A spinner beside a paying label, shown while status is PAYING.
 */
@Composable
private fun PayingBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosColor.warningSoft, RoundedCornerShape(12.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text("正在支付…", fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Shows the success heading and the transaction id, replaced by "-" when the id is blank or only
 * whitespace.
 */
@Composable
private fun PaidBanner(state: ScanPayState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosColor.successSoft, RoundedCornerShape(12.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "✅ 收款成功",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = PosColor.successDark
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "交易号：${state.transactionId.ifBlank { "-" }}",
            fontSize = 12.sp,
            color = PosColor.successDark
        )
    }
}

/**
 * Shows the failure heading, the error text from state (or a fallback message when it is blank),
 * and a hint to retry or choose another payment method.
 */
@Composable
private fun ErrorBanner(state: ScanPayState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosColor.dangerSoft, RoundedCornerShape(12.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("❌ 支付失败", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = PosColor.dangerDark)
        Spacer(Modifier.height(4.dp))
        Text(state.error.ifBlank { "未知错误" }, fontSize = 12.sp, color = PosColor.dangerDark, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text("请重试或换一种支付方式", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
