/*
 * Asks for confirmation before the order is recorded as "other payment" without starting any
 * payment. The composable only shows the amount due and forwards the cancel and confirm taps to
 * the caller. Any recording work is left to onConfirm, and the composable keeps no state of its
 * own.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 手工记账确认内容 */
@Composable
fun ManualRecordDialogContent(safeFinalAmount: Double, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Column(Modifier.padding(PosSpace.xl), verticalArrangement = Arrangement.spacedBy(PosSpace.md)) {
        Text("收款记账", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Shows the amount through formatMoney, the same helper the other payment dialogs use.
        Text("本单 ¥${formatMoney(safeFinalAmount)} 将记为「其他支付」，不发起支付。", color = PosColor.ink600)
        Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.md)) {
            // weight(1f) on both buttons splits the row evenly between cancel and confirm.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), content = PaymentDialogSingletons.manualRecordCancelLabel)
            Button(onClick = onConfirm, modifier = Modifier.weight(1f)) { Text("确认记账") }
        }
    }
}
