/*
 * Lists a member's vouchers and offers payment actions for the current selection. The caller
 * computes the deduction, the remaining amount and canPayFull; this code only chooses which
 * controls to show. There are three footer states. When canPayFull is set, there is a single pay
 * button. When a voucher is selected with a positive deduction, there is a choice between topping
 * up from the member balance or by another method. Otherwise only cancel is shown.
 * VoucherCardContent separately renders one voucher's name, conditions, expiry and estimated
 * deduction.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 代金券选择弹窗内容：券列表、抵扣额；券足额直接支付，不足时余额补足或其他方式补差 */
@Composable
fun ColumnScope.VoucherSelectDialogContent(
    coupons: List<MemberCoupon>,
    selectedVoucher: MemberCoupon?,
    safeFinalAmount: Double,
    onSelect: (MemberCoupon) -> Unit,
    canPayFull: Boolean,
    onConfirm: () -> Unit,
    onComplementWithBalance: () -> Unit,
    onComplement: () -> Unit,
    onDismiss: () -> Unit,
    deduct: Double,
    remaining: Double
) {
    Row(Modifier.fillMaxWidth().padding(PosSpace.lg), verticalAlignment = Alignment.CenterVertically) {
        Text("选择代金券", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("应收 ¥${formatMoney(safeFinalAmount)}", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = PosColor.danger)
        IconButton(onClick = onDismiss, content = PaymentDialogSingletons.closeIcon)
    }
    if (coupons.isEmpty()) {
        // The empty message takes the weighted space, so the footer stays pinned at the bottom
        // just as it does with a list.
        Text("该会员暂无可用代金券", Modifier.weight(1f).padding(PosSpace.lg), color = PosColor.ink500)
    } else {
        // weight(1f) gives the LazyColumn the height left over between the header and the footer,
        // and it scrolls within that height.
        LazyColumn(Modifier.weight(1f).padding(horizontal = PosSpace.lg), verticalArrangement = Arrangement.spacedBy(PosSpace.sm),
            content = VoucherListContent(coupons, selectedVoucher, safeFinalAmount, onSelect))
    }
    Column(Modifier.padding(PosSpace.lg), verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
        if (selectedVoucher != null) {
            // The remaining amount is appended only when canPayFull is false; otherwise only the
            // deduction is shown.
            Text("抵扣 ¥${formatMoney(deduct)}" + if (canPayFull) "" else "，还需支付 ¥${formatMoney(remaining)}", fontWeight = FontWeight.Bold, color = PosColor.successDark)
        }
        // canPayFull is checked first, without looking at selectedVoucher.
        if (canPayFull) {
            Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) { Text("使用代金券支付") }
        } else if (selectedVoucher != null && deduct > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.md)) {
                // The balance button's label is built from remaining by
                // ComplementRemainingButtonContent.
                Button(onClick = onComplementWithBalance, modifier = Modifier.weight(1f)) { ComplementRemainingButtonContent(remaining) }
                Button(onClick = onComplement, modifier = Modifier.weight(1f)) { Text("其他方式补差") }
            }
        }
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = PaymentDialogSingletons.cancelLabel)
    }
}

/** 代金券卡片：券名、使用条件与有效期、预计抵扣 */
@Composable
fun VoucherCardContent(coupon: MemberCoupon, estimatedDiscount: Double, finalAmount: Double) {
    Row(Modifier.padding(PosSpace.md), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank voucher name falls back to the display name of the voucher type.
            Text(coupon.name.ifBlank { coupon.type.displayName }, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                (if (coupon.minAmount > 0) "满¥${formatMoney(coupon.minAmount)}可用 · " else "") +
                    "有效期至 " + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(coupon.validTo)),
                fontSize = 12.sp, color = PosColor.ink500
            )
        }
        Text(
            if (finalAmount < coupon.minAmount) "未满足条件" else "可抵 ¥${formatMoney(estimatedDiscount)}",
            fontSize = 16.sp, fontWeight = FontWeight.Bold, color = PosColor.danger
        )
    }
}
