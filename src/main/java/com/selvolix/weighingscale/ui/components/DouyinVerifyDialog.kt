/*
 * Provides a Compose dialog for entering or scanning a Douyin voucher code and sending it to
 * MainViewModel for verification. The view model's douyinVerifyState drives the buttons and the
 * result panels, and the typed code lives in local state that is re-created whenever the status
 * changes. Codes reach verifyDouyin from the confirm button, the keyboard Done action or the view
 * model's dialogBarcodeScanned flow, and each path trims the code and skips blank input. After a
 * success, the confirm button clears the field, calls openDouyinVerify and refocuses the field for
 * the next code.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.main.MainViewModel
import com.selvolix.weighingscale.ui.main.dialogBarcodeScanned
import com.selvolix.weighingscale.ui.main.openDouyinVerify
import com.selvolix.weighingscale.ui.main.verifyDouyin
import com.selvolix.weighingscale.ui.theme.PosColor

// 抖音验券弹窗

@Composable
fun DouyinVerifyDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    onSwitchToRedeem: (() -> Unit)? = null,
) {
    // Collecting the state here makes the whole dialog recompose whenever any part of uiState
    // changes.
    val uiState by viewModel.uiState.collectAsState()
    val state = uiState.douyinVerifyState

    // 以 status 为键: SUCCESS -> 清空; 其他 -> 沿用当前验证码
    val prevCode = uiState.douyinVerifyState.code
    // Only a change of status creates a new holder, so typing between status changes edits local
    // state alone. On each status change the field is seeded from the view model's code, which
    // replaces any local edits.
    val codeState = remember(state.status) { mutableStateOf(if (state.status == "SUCCESS") "" else prevCode) }

    // Remembered so the same requester stays attached to the text field across recompositions,
    // letting resetForNext and the first-focus effect target it.
    val focusRequester = remember { FocusRequester() }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // 条码枪扫描 -> 写入 codeState -> 自动验券
    // One collector for the dialog's life writes to the holder of the current status, so no scan
    // arrives while a collector is being replaced.
    val currentCodeState by rememberUpdatedState(codeState)
    // Keyed on Unit, so collection starts once and is cancelled only when the dialog leaves
    // composition.
    LaunchedEffect(Unit) {
        viewModel.dialogBarcodeScanned.collect { scanned ->
            val trimmed = scanned.trim()
            // A blank scan still clears the field but does not start a verification.
            currentCodeState.value = trimmed
            if (trimmed.isNotEmpty()) {
                viewModel.verifyDouyin(trimmed)
            }
        }
    }

    // Applies the same trim and non-blank guard as the Done key and the scan path, so "  " never
    // reaches verifyDouyin.
    fun doVerify() {
        val trimmed = codeState.value.trim()
        if (trimmed.isNotEmpty()) viewModel.verifyDouyin(trimmed)
    }

    // Clears the local code before calling openDouyinVerify, then moves focus back to the field so
    // the next code can be typed or scanned straight away.
    fun resetForNext() {
        codeState.value = ""
        viewModel.openDouyinVerify()
        focusRequester.requestFocus()
    }

    // While loading, a back press or outside tap is ignored and the close button is hidden, so the
    // dialog stays open until the request settles.
    AlertDialog(
        onDismissRequest = { if (!state.loading) onDismiss() },
        confirmButton = {
            if (state.loading) {
                // Shown only while loading, as a label; its click does nothing.
                TextButton(onClick = {}) { Text("验券中...") }
            } else if (state.status == "SUCCESS") {
                // Shown only on "SUCCESS"; it replaces the verify button and starts the next
                // round.
                Button(onClick = ::resetForNext) { Text("完成") }
            } else {
                // Enabled only when the trimmed code is non-empty, for example disabled for "   ".
                Button(onClick = ::doVerify, enabled = codeState.value.trim().isNotEmpty()) {
                    Text("验证")
                }
            }
        },
        dismissButton = {
            if (!state.loading) TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("抖音验券") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 兑换模式切换
                if (onSwitchToRedeem != null) {
                    // This row appears only when the caller passes onSwitchToRedeem.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Hands control to the caller, which switches to redeem mode.
                        OutlinedButton(onClick = onSwitchToRedeem, modifier = Modifier.weight(1f)) {
                            Text("抖音兑换")
                        }
                        // Filled with the brand colour to mark the current mode; its click does
                        // nothing.
                        Button(
                            onClick = {},
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand),
                        ) { Text("抖音验券") }
                    }
                }

                // 输入框
                OutlinedTextField(
                    value = codeState.value,
                    onValueChange = { codeState.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    enabled = !state.loading,
                    label = { Text("验证码") },
                    placeholder = { Text("输入12位验证码", maxLines = 1) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        val trimmed = codeState.value.trim()
                        if (trimmed.isNotEmpty()) viewModel.verifyDouyin(trimmed)
                    }),
                    singleLine = true,
                )
                // Requests focus once, inside the dialog's content where the field exists, so typed or scanned input lands in the field.
                LaunchedEffect(Unit) { focusRequester.requestFocus() }

                // 加载中
                if (state.loading) {
                    // Shown next to the disabled field while a request is in flight.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("正在验券…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                // 成功
                if (state.status == "SUCCESS") {
                    // Status values are compared as exact strings, and any value other than
                    // "SUCCESS", "NO_CONFIG" or "ERROR" shows no result panel.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = PosColor.success.copy(alpha = 0.12f),
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("验券成功", fontWeight = FontWeight.Bold, color = PosColor.success)
                            // The order ID and the message rows are each omitted when that field
                            // is empty.
                            if (state.orderId.isNotEmpty()) Text("订单ID: ${state.orderId}", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                            if (state.message.isNotEmpty()) Text(state.message, fontSize = 12.sp)
                        }
                    }
                }

                // 未配置
                if (state.status == "NO_CONFIG") {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = PosColor.accent.copy(alpha = 0.12f),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // Falls back to the built-in hint when the view model supplies no
                            // message.
                            Text(state.message.ifEmpty { "请先在系统设置中配置对接密钥。" }, color = PosColor.warning)
                        }
                    }
                }

                // 错误
                if (state.status == "ERROR" && state.message.isNotEmpty()) {
                    // An "ERROR" status with an empty message shows no panel, only the input
                    // field.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = PosColor.danger.copy(alpha = 0.12f),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("验券失败", fontWeight = FontWeight.Bold, color = PosColor.danger)
                            Text(state.message, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
    )
}
