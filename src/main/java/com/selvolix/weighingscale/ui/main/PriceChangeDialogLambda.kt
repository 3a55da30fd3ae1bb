/*
 * Shows a dialog that changes the whole order's price to a new amount and passes it to onConfirm
 * along with an optional reason. The price box is read-only: tapping it hides the system keyboard
 * and opens an on-screen NumericKeyboard, while the reason field keeps normal text entry.
 * priceFieldActive is shared by the box, the reason field and the keypad, and decides which input
 * is live. Digits build priceText as a raw string, and it is only parsed when the user confirms.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.selvolix.weighingscale.ui.components.NumericKeyboard
import com.selvolix.weighingscale.ui.components.pressAction
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 整单改价弹窗。新价格用顶部价格框点击后的数字键盘录入，备注保持系统输入。
 */
@Composable
internal fun PriceChangeDialog(
    currentPrice: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double, String) -> Unit
) {
    // Starts empty, so the confirm button stays disabled until something that parses as a Double
    // has been typed.
    val priceTextState = remember { mutableStateOf("") }
    var priceText by priceTextState
    var reason by remember { mutableStateOf(TextFieldValue("")) }
    // With priceText at "" and this flag true, pressing 5 gives "5" and then pressing 0 gives
    // "50"; clear and delete turn the flag off so later digits append.
    val replaceNextState = remember { mutableStateOf(true) }
    var replaceNext by replaceNextState  // 首按数字覆盖已有输入
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Turned on only by tapping the price box, and turned off when the reason field gains focus or
    // the keypad's confirm key is pressed.
    var priceFieldActive by remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(Modifier.padding(16.dp).width(400.dp)) {
                Text("整单改价", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text("原价 ¥${"%.2f".format(currentPrice)} · 直接按数字键盘输入新价格",
                    color = PosColor.ink500, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // ===== 新价格显示框：只读 + 点击展开数字键盘，不弹系统键盘 =====
                val priceBoxShape = RoundedCornerShape(10.dp)
                // The box's background and border follow priceFieldActive, so the user can see
                // which input the keypad is feeding.
                val priceBoxBg = if (priceFieldActive) {
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                }
                val priceBoxBorder = if (priceFieldActive) MaterialTheme.colorScheme.primary else PosColor.line200
                // The tap hides the soft keyboard and removes focus from the reason field before
                // opening the keypad. The reason field's focus handler only reacts when it gains
                // focus, so losing focus here does not switch priceFieldActive back off.
                Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .background(priceBoxBg, priceBoxShape)
                            .border(1.dp, priceBoxBorder, priceBoxShape)
                        .pressAction(onPress = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                            priceFieldActive = true
                        }
                    )
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("¥", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        // Shows a grey prompt while priceText is empty; weight(1f) fills the row
                        // so the hint text sits at the right edge.
                        Text(
                            priceText.ifEmpty { "请输入新价格" },
                            color = if (priceText.isEmpty()) PosColor.ink400 else MaterialTheme.colorScheme.onSurface,
                            fontSize = 20.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // The hint appears only while the keypad is open.
                        if (priceFieldActive) {
                            Text("数字键盘输入", color = PosColor.ink400, fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // ===== 备注：系统键盘输入（点击即弹）=====
                OutlinedTextField(reason, { reason = it }, modifier = Modifier.fillMaxWidth()
                    .onFocusChanged { state -> if (state.isFocused) {
                        // 备注聚焦时收起数字键盘
                        priceFieldActive = false
                    } },
                    label = { Text("改价原因") },
                    placeholder = { Text("选填") },
                    singleLine = true)

                // The keypad is removed from the layout when inactive, but priceText is kept, so
                // reopening it continues from the existing value.
                if (priceFieldActive) {
                    Spacer(Modifier.height(10.dp))
                    NumericKeyboard(
                        onKeyPress = PriceKeyPressed(replaceNextState, priceTextState),
                        onClear = { replaceNext = false; priceText = "" },
                        onDelete = { replaceNext = false; if (priceText.isNotEmpty()) priceText = priceText.dropLast(1) },
                        onDismiss = { priceFieldActive = false },
                        onConfirm = { priceFieldActive = false },
                        confirmText = "确定"
                    )
                }

                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel only calls onDismiss and leaves the entered price and reason as they
                    // are.
                    TextButton(onDismiss) { Text("取消") }
                    Spacer(Modifier.width(8.dp))
                    // 确认时清空输入，防止重复触发
                    Button(onClick = {
                        priceText.toDoubleOrNull()?.let { v ->
                            priceText = ""
                            // "12.5" reaches the caller as 12.5, and an untouched reason arrives
                            // as an empty string. The dialog does not close itself here; that is
                            // left to whatever onConfirm does.
                            onConfirm(v, reason.text)
                        }
                    }, enabled = priceText.toDoubleOrNull() != null) { Text("确认改价") }
                }
            }
        }
    }
}
