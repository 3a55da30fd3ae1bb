/*
 * Holds shared composable lambdas for the payment dialog's close icon, a back label, cancel and
 * round-off labels, and a hint text. Each access returns the same instance. Most labels take a
 * RowScope receiver so they can be passed directly as Row-content slots. closeIcon and
 * shouqianbaFirstHint have no receiver and can go in plain composable slots.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object PaymentDialogSingletons {
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "关闭", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    /**
     * The icon passes null as its content description, so the text beside it serves as the label.
     * A 6 dp spacer separates the 18 dp icon from the text.
     */
    val backToMethodsLabel: @Composable RowScope.() -> Unit = { Icon(Icons.Default.ArrowBack, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("返回支付方式") }
    /**
     * cashInputCancelLabel and manualRecordCancelLabel render identical text; the RowScope
     * receiver lets each fill a Row-content slot.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
    val cashInputCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
    /**
     * Draws 12 sp text padded by 10 dp, coloured onSurfaceVariant like closeIcon's tint.
     */
    val shouqianbaFirstHint: @Composable () -> Unit = { Text("如需扫码收款，请先用「收钱吧」完成本单", modifier = Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
    val manualRecordCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
    val roundOffLabel: @Composable RowScope.() -> Unit = { Text("执行抹零") }
}
