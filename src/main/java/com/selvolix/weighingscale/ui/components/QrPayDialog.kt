/*
 * Renders a payment dialog showing one or more QR codes for a charge, along with the amount, a
 * countdown, a status line and action buttons, all driven by a single QrPayState supplied by the
 * caller. The only local state is the remaining-seconds counter, which is seeded from the state's
 * expiry and then refreshed once per second by an effect while the order is pending. Once 30
 * seconds or fewer remain, the effect calls onExpiring and stops, leaving renewal of the code to
 * the caller. QR text is turned into a bitmap through ZXing, cached per content string, and drawn
 * in a box that also covers the loading and failure cases. Dismiss and mock confirmation go
 * straight to the caller's callbacks.
 */
package com.selvolix.weighingscale.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.ui.main.AggregateQrCode
import com.selvolix.weighingscale.ui.main.QrPayState
import com.selvolix.weighingscale.ui.theme.PosColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** 聚合扫码支付收款码弹窗。 */
@Composable
fun QrPayDialog(
    state: QrPayState,
    onDismiss: () -> Unit,
    onMockConfirm: () -> Unit,
    onExpiring: () -> Unit = {}
) {
    // Keyed on expiresAt so a new expiry, such as a refreshed code, resets the counter instead of
    // keeping the old value across recompositions; when expiresAt is 0 or less the seed falls back
    // to expiresIn.
    val remainSec = remember(state.expiresAt) {
        mutableStateOf(remainingSeconds(state.expiresAt, state.expiresIn))
    }

    // 监听二维码有效期，剩 30 秒内回调 onExpiring 以便外层刷新
    LaunchedEffect(state.expiresAt, state.status, state.loading, state.mock) {
        // The countdown runs only for a real, pending order whose code has finished loading and
        // has a known expiry; a change in any of the four keys cancels the running loop and
        // restarts the effect, so a switch to PAID stops the ticking.
        if (state.expiresAt <= 0 || state.status != "PENDING" || state.loading || state.mock) return@LaunchedEffect
        while (true) {
            // Integer division floors to whole seconds and the clamp stops negatives, e.g. an
            // expiry 45,500 ms ahead gives 45 and a past expiry gives 0.
            val remain = ((state.expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            remainSec.value = remain.toInt()
            // Fires at most once per effect start, because the loop exits right after the
            // callback; only a key change such as a new expiresAt starts it again. With 31 seconds
            // at one tick, the next tick about a second later reads 30 and triggers.
            if (remain <= 30) {
                onExpiring()
                break
            }
            delay(1000)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = 420.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题（按支付方式动态）
                val channelTitle = when (state.method) {
                    // Methods not matched here, SHOUQIANBA among them, get the generic title.
                    PaymentMethod.WECHAT -> "微信扫码支付"
                    PaymentMethod.ALIPAY -> "支付宝扫码支付"
                    PaymentMethod.UNION_PAY -> "银联云闪付支付"
                    else -> "扫码支付"
                }
                Text(channelTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = when {
                        // Mock mode wins over the channel hint; SHOUQIANBA gets its own line, and
                        // other methods name the channel through channelName.
                        state.mock -> "模拟支付模式（测试流程）"
                        state.method == PaymentMethod.SHOUQIANBA -> "请选择微信或支付宝扫码支付"
                        else -> "请使用${channelName(state.method)}扫码"
                    },
                    color = if (state.mock) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(16.dp))

                // 二维码区：聚合码单码 / 多码 / 普通单码
                if (state.aggregateCodes.size == 1) {
                    // A single aggregate code is drawn large at 240 dp with its payway name
                    // beneath; qrContent is not used whenever aggregateCodes is non-empty.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        QrCodeBox(state.aggregateCodes[0].qrCode, state.loading, state.status, Modifier.size(240.dp))
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = state.aggregateCodes[0].paywayName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                        if (isWechatCode(state.aggregateCodes[0])) Text("须用微信「扫一扫」扫描", color = PosColor.warning, fontSize = 10.sp, textAlign = TextAlign.Center)
                    }
                } else if (state.aggregateCodes.size > 1) {
                    // Two or more codes split the row equally through weight(1f), each box asking
                    // for 150 dp.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        state.aggregateCodes.forEach { code ->
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                QrCodeBox(code.qrCode, state.loading, state.status, Modifier.size(150.dp))
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = "${code.paywayName}扫码",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                if (isWechatCode(code)) Text("须用微信「扫一扫」扫描", color = PosColor.warning, fontSize = 10.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }
                } else {
                    // With no aggregate codes the plain qrContent string is encoded instead.
                    QrCodeBox(state.qrContent, state.loading, state.status, Modifier.size(240.dp))
                }
                Spacer(Modifier.height(16.dp))

                // String.format here uses the default locale with two decimals, e.g. 12.5 becomes
                // "¥ 12.50".
                Text("¥ %.2f".format(state.amount), color = MaterialTheme.colorScheme.primary, fontSize = 30.sp, fontWeight = FontWeight.Bold)

                // 二维码有效期
                if (state.status == "PENDING" && !state.loading && !state.mock && state.expiresAt > 0) {
                    Spacer(Modifier.height(6.dp))
                    // The text switches to the refreshing message at 30 seconds or less, the same
                    // threshold that fires onExpiring, while the colour turns to warning already
                    // at 60 or less, so from 31 to 60 seconds the countdown is shown in warning
                    // colour.
                    Text(
                        text = if (remainSec.value > 30) "二维码有效期剩余 ${remainSec.value} 秒，到期自动刷新" else "二维码即将到期，正在自动刷新，请稍候…",
                        color = if (remainSec.value > 60) MaterialTheme.colorScheme.onSurfaceVariant else PosColor.warning,
                        fontSize = 12.sp
                    )
                }

                // Shown for any pending aggregate payment, including while loading or in mock
                // mode.
                if (state.status == "PENDING" && state.aggregateCodes.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("请用对应 App「扫一扫」扫描二维码，并在手机上按提示完成付款", color = MaterialTheme.colorScheme.outline, fontSize = 11.sp, textAlign = TextAlign.Center)
                }

                Spacer(Modifier.height(12.dp))

                // 状态区
                when (state.status) {
                    "PAID" -> StatusText("支付成功", PosColor.success)
                    "TIMEOUT" -> StatusText("支付超时，请关闭后重试", PosColor.warning)
                    "ERROR" -> StatusText(state.error.ifEmpty { "支付出错" }, PosColor.dangerDark)
                    "CLOSED" -> StatusText("收款单已关闭", MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> {
                        // Any status other than the four handled above, PENDING included, shows a
                        // spinner; the wording depends only on loading.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = if (state.loading) "正在创建收款单..." else "等待扫码支付...",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                }

                // The transaction id is shown in every status once non-empty.
                if (state.transactionId.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("交易号：${state.transactionId}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, textAlign = TextAlign.Center)
                }
                // The merchant order number is shown only while the order is pending.
                if (state.outTradeNo.isNotEmpty() && state.status == "PENDING") {
                    Spacer(Modifier.height(4.dp))
                    Text("商户单号：${state.outTradeNo}", color = MaterialTheme.colorScheme.outline, fontSize = 11.sp)
                }

                Spacer(Modifier.height(20.dp))

                // 按钮区
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Present only in mock mode while pending and disabled while loading; it just
                    // calls onMockConfirm, so the status change to PAID must come from the caller.
                    if (state.mock && state.status == "PENDING") {
                        Button(
                            onClick = onMockConfirm,
                            modifier = Modifier.weight(1f),
                            enabled = !state.loading,
                            colors = ButtonDefaults.buttonColors(containerColor = PosColor.success)
                        ) { Text("确认已支付（模拟）") }
                    }
                    // Always present; its label reads 完成 only after PAID. When the mock button is
                    // absent this button is the only child of the row.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).then(if (state.mock && state.status == "PENDING") Modifier else Modifier.fillMaxWidth())
                    ) { Text(if (state.status == "PAID") "完成" else "取消", fontSize = 15.sp) }
                }
            }
        }
    }
}

/**
 * Any method not listed yields an empty name, so the hint reads "请使用扫码".
 */
private fun channelName(method: PaymentMethod) = when (method) {
    PaymentMethod.WECHAT -> "微信"
    PaymentMethod.ALIPAY -> "支付宝"
    PaymentMethod.UNION_PAY -> "银联云闪付"
    PaymentMethod.SHOUQIANBA -> "收钱吧"
    else -> ""
}

@Composable
private fun QrCodeBox(qrContent: String, loading: Boolean, status: String, modifier: Modifier = Modifier) {
    // Clipping before the background makes the fill follow the rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(PosColor.bg100),
        contentAlignment = Alignment.Center
    ) {
        // Loading takes precedence: while loading, any existing QR text is hidden; an empty string
        // shows the failure text without attempting to encode.
        when {
            loading -> {
                CircularProgressIndicator()
                Text("生成中...", modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            qrContent.isEmpty() -> Text("二维码生成失败", color = PosColor.dangerDark, fontSize = 14.sp)
            else -> {
                // Cached per content string, so recompositions such as the once-per-second
                // countdown ticks do not re-encode; a new string produces a new bitmap.
                val bitmap = remember(qrContent) { generateQrBitmap(qrContent) }
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), "支付二维码", modifier = Modifier.fillMaxSize().padding(10.dp))
                } else {
                    Text("二维码生成失败", color = PosColor.dangerDark, fontSize = 14.sp)
                }
            }
        }
    }
}

@Composable
private fun StatusText(text: String, color: Color) {
    Text(text, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

/** 用 ZXing 把二维码串渲染成位图。 */
fun generateQrBitmap(content: String, size: Int = 480): Bitmap? {
    // Any exception from encoding or bitmap creation, for instance content the writer rejects,
    // returns null, which QrCodeBox shows as a failure message.
    return try {
        // Requests a size by size matrix, so the default gives a 480 by 480 image that Image then
        // scales into the box.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) {
            for (y in 0 until size) {
                // Copies pixel by pixel: a set matrix cell becomes black and an unset one white,
                // giving a fully opaque image.
                bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        bitmap
    } catch (e: Exception) {
        null
    }
}

private fun formatTime(ms: Long): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ms))

/**
 * Prefers the absolute expiry timestamp; only when it is 0 or less is the relative fallbackIn
 * used, clamped at zero, e.g. expiresAt 0 with fallbackIn 120 gives 120 and fallbackIn -5 gives 0.
 */
private fun remainingSeconds(expiresAt: Long, fallbackIn: Int): Int =
    if (expiresAt > 0) {
        ((expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0).toInt()
    } else {
        fallbackIn.coerceAtLeast(0)
    }

/** 聚合码是否为微信通道（payway 为 "3" 或名称含“微信”），需提示用微信扫一扫。 */
private fun isWechatCode(code: AggregateQrCode): Boolean =
    code.payway == "3" || code.paywayName.contains("微信")
