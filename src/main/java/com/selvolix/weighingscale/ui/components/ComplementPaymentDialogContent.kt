/*
 * Shows the complement step after part of the bill has been covered. It lists each prior deduction
 * and the remaining amount, then offers ways to pay the rest. The cash item is always shown. The
 * two-column scan-pay and show-QR grid appears only when direct pay is enabled, and the
 * member-balance button only when showMemberBalanceOption is set. The composable holds no state,
 * and every choice leaves through its callback.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Money
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Payment
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 补差支付内容：已抵扣明细、剩余应付，选择现金/扫码/出示收款码/会员余额支付剩余 */
@Composable
fun ComplementPaymentDialogContent(
    onCash: () -> Unit,
    directPayEnabled: Boolean,
    onWechatScanPay: () -> Unit,
    onAlipayScanPay: () -> Unit,
    onWechatShowQr: () -> Unit,
    onAlipayShowQr: () -> Unit,
    showMemberBalanceOption: Boolean,
    onMemberBalance: () -> Unit,
    onDismiss: () -> Unit,
    deductions: List<Payment>,
    finalAmount: Double,
    remaining: Double
) {
    Column(Modifier.padding(PosSpace.xl), verticalArrangement = Arrangement.spacedBy(PosSpace.md)) {
        Text("补差支付", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("应收 ¥${formatMoney(finalAmount)}", color = PosColor.ink600)
        // Prints one line per prior deduction, using the payment method's display name and the
        // amount already covered.
        deductions.forEach { Text("${it.method.displayName} 已抵扣 ¥${formatMoney(it.amount)}", color = PosColor.successDark) }
        Text("剩余应付 ¥${formatMoney(remaining)}", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = PosColor.danger)
        PaymentGridItem(Icons.Default.Money, "现金", "现金补足剩余金额", PosColor.payCash, onCash)
        if (directPayEnabled) {
            // The 260 dp cap bounds the lazy grid's height inside the plain column, so it cannot
            // grow past that height.
            LazyVerticalGrid(GridCells.Fixed(2), Modifier.heightIn(max = 260.dp), verticalArrangement = Arrangement.spacedBy(PosSpace.sm),
                horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
                // The four scan-pay and show-QR callbacks go unchanged to
                // ComplementPaymentGridItems, which builds the grid cells.
                ComplementPaymentGridItems(onWechatScanPay, onAlipayScanPay, onWechatShowQr, onAlipayShowQr)
            }
        }
        if (showMemberBalanceOption) {
            // The button label is built from remaining by ComplementRemainingButtonContent, so it
            // always reflects the amount still due.
            Button(onClick = onMemberBalance, modifier = Modifier.fillMaxWidth()) { ComplementRemainingButtonContent(remaining) }
        }
        // Cancel sits below every option and is shown in all states.
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = PaymentDialogSingletons.cancelLabel)
    }
}
