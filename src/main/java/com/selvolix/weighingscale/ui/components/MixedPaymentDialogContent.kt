/*
 * Renders the body of a combined-payment dialog: a header with the amount due, a scrollable area
 * for choosing up to three payment parts and showing their amounts, a numeric keypad, and a
 * confirm bar. Selection, manual entries, focus, coupon-list visibility and scan channel are
 * MutableState holders owned by the caller. Totals such as remaining, couponDeduct, totalEntered
 * and canConfirm arrive already computed, so this function reads state and passes it to helper
 * functions rather than doing the arithmetic. Part buttons, amount boxes, keypad keys and the
 * confirm bar each route their taps through a named helper that receives the same state holders.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Payment
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Extension on ColumnScope so the caller can place it inside its own dialog column. Every
 * MutableState parameter is written only through the helper functions it is passed to, never
 * directly here.
 */
@Composable
internal fun ColumnScope.MixedPaymentDialogContent(
    editableFocus: String?,
    autoKey: String?,
    selected: MutableState<Set<MixedPart>>,
    onDismiss: () -> Unit,
    canConfirm: Boolean,
    effectiveParts: List<MixedPart>,
    couponDeduct: Double,
    remaining: Double,
    selectedVoucher: MemberCoupon?,
    onCombinedPay: (List<Payment>) -> Unit,
    safeFinalAmount: Double,
    focusKey: MutableState<String?>,
    hasMember: Boolean,
    selectedParts: List<MixedPart>,
    scanChannels: List<Pair<PaymentMethod, String>>,
    memberBalance: Double,
    parts: List<MixedPart>,
    onClearVoucher: () -> Unit,
    onRequestCoupons: () -> Unit,
    manual: MutableState<Map<String, String>>,
    coupons: List<MemberCoupon>,
    showCouponList: MutableState<Boolean>,
    onSelectVoucher: (MemberCoupon) -> Unit,
    scanChannel: MutableState<PaymentMethod>,
    totalEntered: Double,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row puts the close button, the title and the amount due, formatted to two
        // decimals, on one line, spaced to both edges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) }
            Text(
                "组合收款",
                color = PosColor.brand,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "应收 ¥${"%.2f".format(safeFinalAmount)}",
                color = PosColor.dangerDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Status line: current focus, editable key, write target and auto-fill key
        val focusDbg = focusKey.value ?: "无"
        // Every missing value in the status line is shown as "无" (none) rather than as "null".
        val editDbg = editableFocus ?: "无"
        // The write target comes from resolveWriteTarget using both focus and selection, so it can
        // differ from the raw focus key shown before it.
        val writeDbg = resolveWriteTarget(focusKey, selected) ?: "无"
        val autoDbg = autoKey ?: "无"
        Text(
            "v1.4.430 ｜ 焦点=$focusDbg ｜ 可输入=$editDbg ｜ 写入=$writeDbg ｜ 自动=$autoDbg",
            modifier = Modifier.fillMaxWidth(),
            color = PosColor.ink500,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(6.dp))
        // The weight(1f) middle column takes the leftover height and scrolls, so the keypad and
        // confirm bar below stay pinned however many parts or coupons are listed.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        Text(
            "① 选择收款方式（可多选，最多 3 种）",
            color = PosColor.ink500,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width button per available part, in the order of parts.
            parts.forEach { part ->
                val isSelected = selected.value.contains(part)
                // A selected part stays enabled so it can be deselected. Once three parts are
                // selected, every unselected button is disabled; with two selected, all stay
                // enabled.
                val canSelect = isSelected || selected.value.size < 3
                val partKey = part
                Button(
                    onClick = remember(selected, onClearVoucher, onRequestCoupons, part) {
                        MixedPaymentPartToggle(onClearVoucher, onRequestCoupons, selected, focusKey, manual, partKey)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    enabled = canSelect,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isSelected) PosColor.brand else PosColor.bg100,
                        contentColor = if (isSelected) PosColor.white else PosColor.ink800,
                        disabledContainerColor = PosColor.bg100,
                        disabledContentColor = PosColor.ink400,
                    ),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 2.dp),
                ) {
                    Text(
                        part.label,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                    )
                }
            }
        }
        val memberGate = hasMember
        // This is only a hint. Nothing here disables the member or coupon buttons when there is no
        // member.
        if (!memberGate) {
            Spacer(Modifier.height(4.dp))
            Text(
                "＊ 使用「会员余额 / 代金券」请先在收款页选择会员",
                color = PosColor.warningDark,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "② 输入各方式金额（带「自动」的项按剩余金额自动补足）",
            color = PosColor.ink500,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        // One amount row per entry of selectedParts. The coupon row always counts as auto, and
        // only parts other than SCAN and COUPON can take focus, so a focused scan or coupon box is
        // never drawn as focused.
        selectedParts.forEach { part ->
            val isAuto = part.key == autoKey || part == MixedPart.COUPON
            val isEditable = part != MixedPart.SCAN && part != MixedPart.COUPON
            val label = when {
                part == MixedPart.COUPON -> "代金券抵扣（按券自动）"
                isAuto -> "${part.label}（自动补足·可点改）"
                else -> part.label
            }
            // The displayed amount comes from amountOf, which receives coupon deduction, autoKey,
            // remaining, selection and manual entries, and is then formatted by fmtAmt.
            AmountInputBox(
                label = label,
                value = fmtAmt(
                    amountOf(
                        couponDeduct = couponDeduct,
                        autoKey = autoKey,
                        remaining = remaining,
                        selected = selected,
                        manual = manual,
                        part = part,
                    ),
                ),
                focused = focusKey.value == part.key && isEditable,
                onClick = remember(isEditable, part) { MixedPaymentFocusAction(isEditable, part, focusKey) },
            )
            // Only the coupon row gets the extra voucher picker and the deduction readout beneath
            // it.
            if (part == MixedPart.COUPON) {
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        onClick = remember(coupons, onRequestCoupons) { MixedPaymentCouponToggle(coupons, onRequestCoupons, showCouponList) },
                        modifier = Modifier.height(44.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    ) {
                        Text(
                            if (selectedVoucher != null) "更换代金券" else "选择代金券",
                            fontSize = 12.sp,
                        )
                    }
                    Text(
                        "抵扣 ¥${"%.2f".format(couponDeduct)}",
                        color = PosColor.successDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The list shows only while showCouponList is true; MixedPaymentCouponToggle is
                // handed that holder along with coupons and onRequestCoupons.
                if (showCouponList.value) {
                    Spacer(Modifier.height(4.dp))
                    if (coupons.isEmpty()) {
                        Text("该会员暂无可用代金券", color = PosColor.dangerDark, fontSize = 11.sp)
                    } else {
                        // Only the first five coupons are listed. Each discount is clamped to
                        // 0…safeFinalAmount, so a coupon computing 50 on a 30 bill shows 30.
                        coupons.take(5).forEach { c ->
                            val discount = c.calculateDiscount(safeFinalAmount, emptyList())
                                .coerceIn(0.0, safeFinalAmount)
                            // Matches by id, so a different object for the same coupon still shows
                            // as chosen.
                            val selectedCoupon = selectedVoucher?.id == c.id
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp)
                                    .clickable(
                                        onClick = remember(onSelectVoucher, c) {
                                            { selectCoupon(onSelectVoucher, c, showCouponList) }
                                        },
                                    ),
                                shape = RoundedCornerShape(6.dp),
                                color = if (selectedCoupon) PosColor.brandSoft else PosColor.bg50,
                            ) { couponRow(c, discount) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // The channel picker appears only when SCAN is selected and there is more than one channel
        // to choose from.
        if (selected.value.contains(MixedPart.SCAN) && scanChannels.size > 1) {
            Text("扫码通道", color = PosColor.ink500, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                scanChannels.forEach { pair ->
                    val channel = pair.first
                    val label = pair.second
                    // The highlighted channel is the one equal to scanChannel; selectScanChannel
                    // writes the tapped channel into that holder.
                    val sel = scanChannel.value == channel
                    OutlinedButton(
                        onClick = remember(channel) { { selectScanChannel(channel, scanChannel) } },
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (sel) PosColor.brandSoft else Color.Transparent,
                            contentColor = if (sel) PosColor.brand else PosColor.ink600,
                        ),
                        border = BorderStroke(1.dp, if (sel) PosColor.brand else PosColor.line200),
                        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                    ) { Text(label) }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("剩余应付:", color = PosColor.ink600, fontSize = 14.sp)
            // Uses a one-cent tolerance: a remaining of 0.005 shows in the success colour, while
            // 0.02 shows in the danger colour.
            Text(
                "¥ ${"%.2f".format(remaining)}",
                color = if (remaining > 0.01) PosColor.danger else PosColor.success,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The balance check runs only when MEMBER is selected, using the same amountOf figure
        // shown in its amount box.
        if (selected.value.contains(MixedPart.MEMBER)) {
            val memberAmt = amountOf(couponDeduct, autoKey, remaining, selected, manual, MixedPart.MEMBER)
            // A 0.009 margin absorbs rounding: needing 100.005 against a balance of 100 is not
            // flagged, but 100.01 is.
            Text(
                if (memberAmt > memberBalance + 0.009) {
                    "⚠ 会员余额不足：余额 ¥${"%.2f".format(memberBalance)} < 本单需扣 ¥${"%.2f".format(memberAmt)}，请调整收款方式或金额"
                } else {
                    "会员余额：¥${"%.2f".format(memberBalance)}"
                },
                color = when {
                    // The shortfall case wins. Otherwise a positive balance is grey, while a zero
                    // or negative balance stays red even when nothing is owed.
                    memberAmt > memberBalance + 0.009 -> PosColor.dangerDark
                    memberBalance > 0 -> PosColor.ink500
                    else -> PosColor.dangerDark
                },
                fontSize = 11.sp,
            )
        }
        }
        Spacer(Modifier.height(8.dp))
        // The keypad sits outside the scroll area. Its own confirm is hidden because the bar below
        // confirms, and each key passes focus, selection and manual entries to the input helpers.
        NumericKeyboard(
            onKeyPress = remember(selected, autoKey, editableFocus) { { digit: String -> onNumericInput(autoKey, editableFocus, focusKey, selected, manual, digit) } },
            onDelete = remember(selected) { { onNumericBackspace(focusKey, selected, manual) } },
            onClear = remember(selected) { { onNumericClear(focusKey, selected, manual) } },
            onDismiss = onDismiss,
            showConfirm = false,
            compact = true,
        )
        Spacer(Modifier.height(8.dp))
        // The confirm handler bundles parts, voucher, scan channel and amounts for
        // confirmCombinedPayment, which also receives canConfirm and onCombinedPay.
        val onConfirm = remember(effectiveParts, selected, couponDeduct, autoKey, remaining, selectedVoucher, canConfirm, onCombinedPay) {
            { confirmCombinedPayment(effectiveParts, canConfirm, onCombinedPay, selectedVoucher, scanChannel, couponDeduct, autoKey, remaining, selected, manual) }
        }
        // Confirmation is tied to canConfirm alone: the bar is grey and its click is disabled
        // whenever canConfirm is false.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(
                    if (canConfirm) PosColor.successDark else PosColor.ink400,
                    RoundedCornerShape(8.dp),
                )
                .clickable(enabled = canConfirm, onClick = onConfirm),
            contentAlignment = Alignment.Center,
        ) {
            // The label checks in order: ready, then fewer than two effective parts, then a
            // shortfall. For example, 100 due with 80 entered reads "还差 ¥20.00".
            val errorMsg = when {
                canConfirm -> "确定结账"
                effectiveParts.size < 2 -> "请至少选择 2 种收款方式"
                else -> "金额不足，还差 ¥${"%.2f".format(safeFinalAmount - totalEntered)}"
            }
            Text(errorMsg, color = PosColor.white, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}
