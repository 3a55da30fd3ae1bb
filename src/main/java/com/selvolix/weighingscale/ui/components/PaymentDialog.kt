/*
 * Builds the checkout payment dialogs: a method picker, cash entry with change, a manual-record
 * confirmation, a mixed payment split, and member card, voucher and shortfall dialogs. Each dialog
 * wraps a Card in a Dialog, works out its numbers on every recomposition, and hands values and
 * MutableState holders to a content composable for layout. The mixed payment flow keeps its state
 * in three holders: the selected parts, the typed text per part key, and the focused key. The
 * top-level helpers below read and write these holders: keypad input goes through
 * resolveWriteTarget and appendAmount, amountOf gives the remainder to one unfilled part, and
 * confirmCombinedPayment turns the same amounts into Payment records. Amounts are rounded to cents
 * before totals are compared, with small tolerances.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Payment
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.RoundingType
import com.selvolix.weighingscale.ui.theme.PosColor

import java.util.Locale

/**
 * Shows the method picker and owns the flags that open the cash and manual-record dialogs; the
 * picker content receives those holders. The two dialogs are composed after the main Dialog, as
 * separate windows above it. Both end in onPaymentComplete with method, received amount, change
 * and an optional phone. The other methods go out through their own callbacks.
 */
@Composable
fun PaymentDialog(
    finalAmount: Double,
    onDismiss: () -> Unit,
    onPaymentComplete: (PaymentMethod, Double, Double, String?) -> Unit,
    onScanPaySelected: (PaymentMethod) -> Unit = {},
    onShowQrSelected: (PaymentMethod) -> Unit = {},
    onMixedPayment: () -> Unit,
    onMemberCard: () -> Unit = {},
    onVoucher: () -> Unit = {},
    onRounding: () -> Double,
    currentRoundingType: RoundingType,
    onRoundingTypeChange: (RoundingType) -> Unit,
    directPayEnabled: Boolean = true,
    memberName: String? = null  // 明确传入的会员名（结算时未必已选上会员）
) {
    // 现金输入弹窗
    val showCashInput = remember { mutableStateOf(false) }

    // 手工记账弹窗：确认后以 OTHER 方式记一笔收款，不触发支付流程
    val showManualRecord = remember { mutableStateOf(false) }

    // 微信/支付宝、收钱吧二级菜单是否展开
    val showWechatAlipayMenu = remember { mutableStateOf(false) }
    // Neither menu flag is read here; both are only passed to the card content.
    val showSqbMenu = remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
           // Arguments are positional and must match the content's parameter order. Several are ()
           // -> Unit, so swapping two of them would still compile and wire the wrong action.
           PaymentDialogCardContent(
           directPayEnabled, onMixedPayment, onMemberCard, onDismiss, showWechatAlipayMenu,
               showSqbMenu, finalAmount, onRounding, currentRoundingType, onRoundingTypeChange,
               showCashInput, showManualRecord, onScanPaySelected, onShowQrSelected, onVoucher
           )
        }
    }

    // The flag is cleared before calling onPaymentComplete, so the cash dialog leaves composition
    // whatever the callback does next. The third confirm value is passed on as the optional phone
    // argument.
    if (showCashInput.value) {
        CashInputDialog(
            finalAmount = finalAmount,
            onDismiss = { showCashInput.value = false },
            onConfirm = { received, change, phone ->
                showCashInput.value = false
                onPaymentComplete(PaymentMethod.CASH, received, change, phone)
            },
            // 明确传入的会员名：结算时未必已选会员
            memberName = memberName,
            // 此处不允许现金找零入会员卡
            allowChangeDeposit = false
        )
    }
    // Manual record reports finalAmount as received, with 0.0 change and no phone, under
    // PaymentMethod.OTHER.
    if (showManualRecord.value) {
        ManualRecordDialog(
            finalAmount = finalAmount,
            onDismiss = { showManualRecord.value = false },
            onConfirm = {
                showManualRecord.value = false
                // 手工记账：以 OTHER 方式记录此笔
                onPaymentComplete(PaymentMethod.OTHER, finalAmount, 0.0, null)
            }
        )
    }
}

/** 手工记账确认弹窗 */
@Composable
fun ManualRecordDialog(
    finalAmount: Double,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // NaN, infinite or negative totals are shown as 0.0. onConfirm carries no amount, so the
    // caller decides what gets recorded.
    val safeFinalAmount = if (finalAmount.isNaN() || finalAmount.isInfinite() || finalAmount < 0) 0.0 else finalAmount
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(16.dp)
        ) {
            ManualRecordDialogContent(safeFinalAmount, onDismiss, onConfirm)
        }
    }
}

/**
 * Horizontal tile with a fixed 90dp height, with the icon and two text lines side by side. clip
 * comes before background and clickable, so both the fill and the press ripple stay inside the
 * rounded shape.
 */
@Composable
private fun PaymentMethodButton(
    icon: ImageVector,
    label: String,
    subLabel: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(90.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(36.dp),
                tint = PosColor.white
            )
            Spacer(modifier = Modifier.width(14.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = label,
                    color = PosColor.white,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subLabel,
                    color = PosColor.white.copy(alpha = 0.85f),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * 一级支付方式宫格 item：大图标 + 大字，比 PaymentMethodButton 更高、图标更大。
 * 未启用时背景变淡且不可点击。
 */
@Composable
internal fun PaymentGridItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // A disabled item keeps its 118dp slot but draws its color at 40% alpha, and clickable(enabled
    // = false) ignores taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(118.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = if (enabled) 1f else 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = title,
            modifier = Modifier.size(42.dp),
            tint = PosColor.white
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = title,
            color = PosColor.white,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = subtitle,
            color = PosColor.white.copy(alpha = 0.85f),
            fontSize = 11.sp
        )
    }
}

/**
 * 现金收款输入弹窗：
 * - 候选快捷金额按应收金额动态生成
 * - 根据实收计算找零；允许时找零可部分入会员卡，没有会员名时需补手机号
 */
@Composable
fun CashInputDialog(
    finalAmount: Double,
    onDismiss: () -> Unit,
    onConfirm: (received: Double, change: Double, memberName: String?) -> Unit,
    memberName: String? = null,
    allowChangeDeposit: Boolean = true
) {
    // Starts empty. Empty or non-numeric text parses to 0.0 below, which gives zero change.
    val receivedAmount = remember { mutableStateOf(TextFieldValue("")) }
    // 找零入会员卡开关，默认关闭
    val depositEnabled = remember { mutableStateOf(false) }
    val depositAmount = remember { mutableStateOf(TextFieldValue("")) }
    // Set once the cashier edits the deposit amount; after that, the effect below stops
    // overwriting depositAmount.
    val depositTouched = remember { mutableStateOf(false) }
    // 没会员名时需补填的手机号
    val phoneText = remember { mutableStateOf("") }
    // Parsed on each recomposition, so change, deposit and phone checks follow every keystroke.
    val received = receivedAmount.value.text.toDoubleOrNull() ?: 0.0
    val safeFinalAmount = if (finalAmount.isNaN() || finalAmount.isInfinite()) 0.0 else finalAmount
    // 应收四舍五入到分
    val finalAmountRounded = Math.round(safeFinalAmount * 100.0) / 100.0
    // Example: received 50 with a total of 23.456 rounds the total to 23.46, giving change 26.54.
    // An underpayment clamps to 0.0 rather than going negative.
    val change = (received - finalAmountRounded).coerceAtLeast(0.0)
    // 允许入卡且有找零时，找零才可入会员卡
    val canDeposit = allowChangeDeposit && change > 0.0
    // 默认入卡金额=整单找零；收银员改过后不再覆盖
    LaunchedEffect(change, depositEnabled.value) {
        if (depositEnabled.value && !depositTouched.value) {
            depositAmount.value = TextFieldValue(String.format(Locale.US, "%.2f", change))
        }
    }
    // A deposit counts only when allowed, change exists and the switch is on. Text that does not
    // parse falls back to the full change, and the result is clamped to 0..change. Example: change
    // 26.54 with 30 typed gives deposit 26.54 and cashChange 0.
    val deposit = if (canDeposit && depositEnabled.value) {
        val raw = (depositAmount.value.text.toDoubleOrNull() ?: change)
        raw.coerceIn(0.0, change)
    } else 0.0
    val cashChange = (change - deposit).coerceAtLeast(0.0)
    // 有入卡金额但没会员名时需补手机号
    val needPhone = deposit > 0.0 && memberName.isNullOrBlank()
    // A phone is required only when some change goes to the card and there is no member name.
    // After trimming, it must be 11 digits: a 1, then 3 to 9, then nine more digits.
    val phoneOk = !needPhone || phoneText.value.trim().matches(Regex("^1[3-9]\\d{9}$"))

    // 候选快捷金额：应收本身，加上应收向上取整到 5/10/20/50/100（应收 ≥ 100 时只取 50/100）的整倍数，去重
    val quickAmounts = remember(finalAmountRounded) {
        // Invalid or negative totals get a fixed list of quick amounts instead of computed ones.
        if (finalAmountRounded.isNaN() || finalAmountRounded.isInfinite() || finalAmountRounded < 0) {
            listOf(0.0, 1.0, 5.0, 10.0)
        } else {
            buildList {
                add(finalAmountRounded)
                // Totals under 100 round up to multiples of 5, 10, 20, 50 and 100; totals of 100
                // or more round only to 50 and 100. Example: 23.5 gives 23.5, 25, 30, 40, 50, 100;
                // 120 gives 120, 150, 200.
                val units = if (finalAmountRounded < 100) listOf(5.0, 10.0, 20.0, 50.0, 100.0)
                            else listOf(50.0, 100.0)
                units.forEach { u ->
                    val c = kotlin.math.ceil(finalAmountRounded / u) * u
                    // A rounded value is added only if it exceeds the total by more than 0.001 and
                    // is not already listed. Example: 48 yields 50 (from 5), 60 (from 20) and 100,
                    // with the repeated 50s skipped. An exact 20 adds only 50 and 100.
                    if (c > finalAmountRounded + 0.001 && none { kotlin.math.abs(it - c) < 0.001 }) add(c)
                }
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(16.dp)
        ) {
           // Positional arguments must follow CashInputDialogContent's parameter order. Adjacent
           // Double and MutableState arguments would still compile if swapped.
           CashInputDialogContent(
           canDeposit, change, memberName, deposit, cashChange, needPhone, phoneOk,
               safeFinalAmount, receivedAmount, quickAmounts, depositEnabled, depositTouched,
               depositAmount, phoneText, onDismiss, received, onConfirm
           )
        }
    }
}

// 金额保留两位小数
internal fun formatMoney(v: Double): String =
    "%.2f".format(v)

// 金额转输入框文本：整数不带小数，否则保留两位小数；≤0 返回空串
internal fun fmtAmt(v: Double): String =
    if (v <= 0.0) "" else if (v % 1.0 == 0.0) v.toInt().toString() else String.format(Locale.US, "%.2f", v)

/** 组合收款：在现金、会员卡、优惠券、扫描支付中勾选多项组合收款，确认后通过 onCombinedPay 回传各笔 */
@Composable
fun MixedPaymentDialog(
    finalAmount: Double,
    onDismiss: () -> Unit,
    onCombinedPay: (payments: List<Payment>) -> Unit,
    initialAmount: Double = 0.0,
    // 微信/支付宝直连开关
    directPayEnabled: Boolean = true,
    // 收钱吧开关
    sqbEnabled: Boolean = true,
    // 会员与优惠券
    hasMember: Boolean = false,
    memberBalance: Double = 0.0,
    coupons: List<com.selvolix.weighingscale.data.model.MemberCoupon> = emptyList(),
    selectedVoucher: com.selvolix.weighingscale.data.model.MemberCoupon? = null,
    voucherDeduct: Double = 0.0,
    onRequestCoupons: () -> Unit = {},
    onSelectVoucher: (com.selvolix.weighingscale.data.model.MemberCoupon) -> Unit = {},
    onClearVoucher: () -> Unit = {}
) {
    // NaN/无穷/负数按 0 处理
    val safeFinalAmount = if (finalAmount.isNaN() || finalAmount.isInfinite() || finalAmount < 0) 0.0 else cents(finalAmount)
    // If neither channel is enabled, the scan part is not offered at all.
    val anyDigital = directPayEnabled || sqbEnabled
    // 可选分项：现金；有会员时加会员卡、优惠券；有数字支付通道时加扫描支付
    val parts = remember(hasMember, anyDigital) {
        // This order (cash, member, coupon, scan) also fixes the order of filled, unfilled and
        // selParts below.
        buildList {
            add(MixedPart.CASH)
            if (hasMember) { add(MixedPart.MEMBER); add(MixedPart.COUPON) }
            if (anyDigital) add(MixedPart.SCAN)
        }
    }
    // 扫描支付可选渠道：收钱吧开启时加收钱吧，直连开启时加微信、支付宝
    val scanChannels = remember(sqbEnabled, directPayEnabled) {
        // Shouqianba comes first when enabled, so it becomes the default scan channel.
        buildList<Pair<PaymentMethod, String>> {
            if (sqbEnabled) add(PaymentMethod.SHOUQIANBA to "收钱吧")
            if (directPayEnabled) {
                add(PaymentMethod.WECHAT to "微信")
                add(PaymentMethod.ALIPAY to "支付宝")
            }
        }
    }

    // 扫描支付渠道，默认取第一个可用渠道
    val defaultScanCh = scanChannels.firstOrNull()?.first ?: PaymentMethod.SHOUQIANBA
    // Starts at defaultScanCh and is then changed only through selectScanChannel.
    val scanChannel = remember { mutableStateOf(defaultScanCh) }
    // Keyed on parts, so the default selection is rebuilt whenever member or digital availability
    // changes.
    val selected = remember(parts) { mutableStateOf(
        // 默认「现金+扫描支付」；没有扫描支付但有会员时「现金+会员」；都没有则只现金
        when {
            parts.contains(MixedPart.SCAN) -> setOf(MixedPart.CASH, MixedPart.SCAN)
            parts.contains(MixedPart.MEMBER) -> setOf(MixedPart.CASH, MixedPart.MEMBER)
            else -> setOf(MixedPart.CASH)
        }
    ) }
    // manual: 分项 key -> 键入的金额文本
    val manual = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // 键盘焦点分项，默认现金
    val focusKey = remember { mutableStateOf<String?>(MixedPart.CASH.key) }
    // 是否显示优惠券列表
    val showCouponList = remember { mutableStateOf(false) }

    // 启动日志；initialAmount>0 时预填现金分项及金额
    LaunchedEffect(Unit) {
        com.selvolix.weighingscale.service.AppLogCollector.i("MixedPayment", "[组合收款 v1.4.430] 焦点实时解析版已加载")
        // A positive initialAmount prefills cash as typed text (for example 50.0 becomes "50"), so
        // cash counts as filled and the remainder moves to another part. Adding CASH is a no-op if
        // it is already selected.
        if (initialAmount > 0.0) {
            manual.value = manual.value + (MixedPart.CASH.key to fmtAmt(initialAmount))
            selected.value = selected.value + MixedPart.CASH
        }
    }

    // 优惠券抵扣额：仅勾选优惠券时生效，限制在 0..应收
    val couponDeduct = cents(if (selected.value.contains(MixedPart.COUPON)) voucherDeduct.coerceIn(0.0, safeFinalAmount) else 0.0)
    // 已键入金额的勾选分项
    val filled = parts.filter { selected.value.contains(it) && manual.value.containsKey(it.key) }
    // 余款 = 应收 - 券抵扣 - 已键入合计
    val remaining = cents(safeFinalAmount - couponDeduct - cents(filled.sumOf { manual.value[it.key]?.toDoubleOrNull() ?: 0.0 })).coerceAtLeast(0.0)
    // Coupon is left out because amountOf always takes its amount from couponDeduct, never from
    // the remainder.
    val unfilled = parts.filter { selected.value.contains(it) && it != MixedPart.COUPON && !manual.value.containsKey(it.key) }
    // 余款自动落到未键入的分项，扫描支付优先
    val autoKey = unfilled.find { it == MixedPart.SCAN }?.key ?: unfilled.firstOrNull()?.key
    // Selected parts in display order; used for totals and passed to the content for layout.
    val selParts = parts.filter { selected.value.contains(it) }
    // 可键入的焦点项：焦点存在、已勾选且不是扫描支付或优惠券
    val editableFocus: String? = focusKey.value?.takeIf { k -> k != MixedPart.SCAN.key && k != MixedPart.COUPON.key && selected.value.any { it.key == k } }
    // Wraps the top-level amountOf with this frame's values. confirmCombinedPayment gets the same
    // values, so confirmed amounts match what is displayed.
    fun amountOf(part: MixedPart): Double = amountOf(couponDeduct, autoKey, remaining, selected, manual, part)
    // Example: total 100, coupon 10, cash "30". The remainder of 60 goes to SCAN, giving three
    // effective parts totalling 100, so confirm is allowed. A selected part with no amount drops
    // out here.
    val effectiveParts = selParts.filter { amountOf(it) > 0.0001 }
    // Sums the per-part cent values and rounds again, so 0.1 plus 0.2 compares as 0.3.
    val totalEntered = cents(selParts.sumOf { amountOf(it) })
    // The 0.009 margin lets a member amount equal to the balance pass despite floating-point
    // error.
    val overBalance = selected.value.contains(MixedPart.MEMBER) && amountOf(MixedPart.MEMBER) > memberBalance + 0.009
    // 至少两项有金额、合计不低于应收且会员金额不超余额时才可确认
    val canConfirm = effectiveParts.size >= 2 && totalEntered >= safeFinalAmount - 0.01 && !overBalance
    // 最后一个勾选的可键入分项（未使用）
    val lastEditableKey = selParts.lastOrNull { it != MixedPart.SCAN && it != MixedPart.COUPON }?.key

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.92f),
            shape = RoundedCornerShape(16.dp)
        ) {
           MixedPaymentDialogContent(
           editableFocus, autoKey, selected, onDismiss, canConfirm, effectiveParts, couponDeduct,
               remaining, selectedVoucher, onCombinedPay, safeFinalAmount, focusKey, hasMember,
               selParts, scanChannels, memberBalance, parts, onClearVoucher, onRequestCoupons,
               manual, coupons, showCouponList, onSelectVoucher, scanChannel, totalEntered
           )
        }
    }
}

// 键盘写入目标：焦点可写时用焦点，否则取最后一个勾选的非扫描支付、非优惠券分项
internal fun resolveWriteTarget(focusKey: MutableState<String?>, selected: MutableState<Set<MixedPart>>): String? {
    // Falls back to the last selected part that is neither scan nor coupon. Kotlin's setOf and Set
    // plus keep insertion order, so "last" means last added. Example: selected {CASH, SCAN,
    // MEMBER} with focus on SCAN writes to MEMBER.
    val f = focusKey.value
    val sel = selected.value
    return when {
        f != null && f != MixedPart.SCAN.key && f != MixedPart.COUPON.key && sel.any { it.key == f } -> f
        else -> sel.filter { it != MixedPart.SCAN && it != MixedPart.COUPON }.lastOrNull()?.key
    }
}
/**
 * Removing the key makes the part unfilled again. If it is the auto part, it then shows the
 * remainder instead of zero.
 */
internal fun onNumericClear(focusKey: MutableState<String?>, selected: MutableState<Set<MixedPart>>, manual: MutableState<Map<String, String>>) {
    val f = resolveWriteTarget(focusKey, selected) ?: return
    manual.value = manual.value - f
}
// 追加一位数字或小数点；已有小数点时忽略小数点，小数超过两位时保持原值
private fun appendAmount(current: String, key: String): String {
    // Rules: "" + "." gives "0."; a second dot is ignored; "12.34" + "5" stays "12.34".
    if (key == ".") {
        if (current.contains(".")) return current
        if (current.isEmpty()) return "0."
        return "$current."
    }
    val next = current + key
    val dot = next.indexOf(".")
    // next.length - dot - 1 is the number of digits after the dot; a third decimal digit is
    // refused.
    if (dot >= 0 && next.length - dot - 1 > 2) return current
    return next
}
/** 数字键：写入目标分项；没有可写目标时记日志并丢弃 */
internal fun onNumericInput(autoKey: String?, editableFocus: String?, focusKey: MutableState<String?>, selected: MutableState<Set<MixedPart>>, manual: MutableState<Map<String, String>>, digitKey: String) {
    val target = resolveWriteTarget(focusKey, selected)
    // Null when the only selected parts are scan and coupon, or nothing is selected. The key press
    // is logged and dropped.
    if (target == null) {
        val f = focusKey.value
        com.selvolix.weighingscale.service.AppLogCollector.w("MixedPayment", "[组合收款输入 v1.4.430] 输入被丢弃: 无可写目标 焦点=${f ?: "无"} 自动项=${autoKey ?: "无"}")
        return
    }
    // Appends to the target's current text, or to an empty string if nothing has been typed yet.
    manual.value = manual.value + (target to appendAmount(manual.value[target].orEmpty(), digitKey))
    val f = focusKey.value
    com.selvolix.weighingscale.service.AppLogCollector.i("MixedPayment", "[组合收款输入 v1.4.430] 数字键=$digitKey 写入=$target 结果=${manual.value[target]} 焦点=${f ?: "无"} 可输入=${editableFocus ?: "无"} 自动项=${autoKey ?: "无"}")
}
/**
 * Example: "12.5" becomes "12."; "1" becomes empty, so the key is removed and the part falls back
 * to the remainder or zero.
 */
internal fun onNumericBackspace(focusKey: MutableState<String?>, selected: MutableState<Set<MixedPart>>, manual: MutableState<Map<String, String>>) {
    val f = resolveWriteTarget(focusKey, selected) ?: return
    val cur = manual.value[f].orEmpty().dropLast(1)
    manual.value = if (cur.isEmpty()) manual.value - f else manual.value + (f to cur)
}
/**
 * Keeps the rule that a deselected part has neither focus nor typed text. Selection is capped at
 * three parts.
 */
internal fun togglePart(onClearVoucher: () -> Unit, onRequestCoupons: () -> Unit, selected: MutableState<Set<MixedPart>>, focusKey: MutableState<String?>, manual: MutableState<Map<String, String>>, part: MixedPart) {
    val sel = selected.value
    // Deselecting the coupon also clears the chosen voucher through onClearVoucher.
    if (sel.contains(part)) {
        // 取消勾选 = 清空该分项输入
        if (part == MixedPart.COUPON) onClearVoucher()
        // Clearing focus lets resolveWriteTarget fall back to another selected part.
        if (focusKey.value == part.key) focusKey.value = null
        selected.value = sel - part
        manual.value = manual.value - part.key
    } else {
        // 最多同时勾选 3 项
        if (sel.size >= 3) return
        // 勾选优惠券时请求券列表
        if (part == MixedPart.COUPON) { onRequestCoupons(); focusKey.value = null }
        else focusKey.value = if (part == MixedPart.SCAN || part == MixedPart.COUPON) null else part.key
        // Newly selected cash or member gets the focus; scan and coupon leave focus empty.
        selected.value = sel + part
    }
}
// 分项金额：优惠券取抵扣额；已键入取键入值；余款项取 remaining；其余为 0
internal fun amountOf(couponDeduct: Double, autoKey: String?, remaining: Double, selected: MutableState<Set<MixedPart>>, manual: MutableState<Map<String, String>>, part: MixedPart): Double = cents(
    when {
        // Precedence: coupon first, then typed text, then the remainder for the auto part; every
        // other part is 0.
        part == MixedPart.COUPON -> if (selected.value.contains(part)) couponDeduct else 0.0
        // Typed text that fails to parse counts as 0.0.
        manual.value.containsKey(part.key) -> manual.value[part.key]?.toDoubleOrNull() ?: 0.0
        part.key == autoKey -> remaining
        else -> 0.0
    })

/**
 * Passes the coupon to the caller, then closes the coupon list.
 */
fun selectCoupon(onSelectVoucher: (MemberCoupon) -> Unit, coupon: MemberCoupon, showCouponList: MutableState<Boolean>) {
    onSelectVoucher(coupon)
    showCouponList.value = false
}

/**
 * Stores the channel used for the SCAN payment at confirm time.
 */
fun selectScanChannel(channel: PaymentMethod, scanChannel: MutableState<PaymentMethod>) {
    scanChannel.value = channel
}

/** 确认组合收款：每个有金额的分项一笔；扫描支付用所选通道，代金券备注券名 */
internal fun confirmCombinedPayment(
    effectiveParts: List<MixedPart>, canConfirm: Boolean, onCombinedPay: (List<Payment>) -> Unit,
    selectedVoucher: MemberCoupon?, scanChannel: MutableState<PaymentMethod>, couponDeduct: Double,
    autoKey: String?, remaining: Double, selected: MutableState<Set<MixedPart>>, manual: MutableState<Map<String, String>>
) {
    // Repeats the canConfirm check, so a call while the split is invalid sends nothing.
    if (!canConfirm) return
    // One Payment per effective part. SCAN uses the chosen channel; every other part uses its own
    // method. Only the coupon carries a remark, the voucher name or an empty string.
    onCombinedPay(effectiveParts.map { p ->
        Payment(
            method = if (p == MixedPart.SCAN) scanChannel.value else p.method,
            amount = amountOf(couponDeduct, autoKey, remaining, selected, manual, p),
            remark = if (p == MixedPart.COUPON) selectedVoucher?.name.orEmpty() else ""
        )
    })
}

/** 代金券候选行：券名 + 预计抵扣 */
@Composable
internal fun couponRow(coupon: MemberCoupon, discount: Double) {
    // Name takes the remaining width; the discount is shown with two decimals.
    Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(coupon.name, color = PosColor.ink800, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text("抵 ¥${"%.2f".format(discount)}", color = PosColor.successDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** 金额四舍五入到分 */
private fun cents(d: Double): Double = Math.round(d * 100.0) / 100.0


/**
 * Tappable amount field. Empty text shows the placeholder "0.00" without the ¥ sign, and focus
 * changes the fill, border and text colour.
 */
@Composable
internal fun AmountInputBox(
    label: String,
    value: String,
    focused: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(if (focused) PosColor.brandSoft else PosColor.bg50, RoundedCornerShape(8.dp))
            .border(1.5.dp, if (focused) PosColor.brand else PosColor.line200, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = label, color = PosColor.ink500, fontSize = 11.sp)
            Text(
                text = if (value.isEmpty()) "0.00" else "¥ $value",
                color = if (focused) PosColor.brand else PosColor.ink800,
                fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * 会员卡支付弹窗：显示应收金额与会员卡余额；余额足额可直接扣，不足时走补差。
 */
@Composable
fun MemberCardPaymentDialog(
    finalAmount: Double,
    member: Member?,                  // null = 尚未选会员
    onDismiss: () -> Unit,
    onSelectMember: () -> Unit,
    onConfirm: () -> Unit,            // 余额足额，直接扣
    onComplement: () -> Unit          // 余额不足，补差
) {
    // Invalid or negative totals become 0.0. With no member, the balance is 0.0, so a full payment
    // is possible only on a zero total.
    val safeFinalAmount = if (finalAmount.isNaN() || finalAmount.isInfinite() || finalAmount < 0) 0.0 else finalAmount
    val balance = member?.balance ?: 0.0
    // The 1e-9 margin lets a balance equal to the total count as enough.
    val canPayFull = balance + 0.000000001 >= safeFinalAmount
    // Example: total 50 with a balance of 30 leaves a shortage of 20; a covering balance gives 0.
    val shortage = (safeFinalAmount - balance).coerceAtLeast(0.0)
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth(0.9f), shape = RoundedCornerShape(16.dp)) {
           // Content() is called with the MemberCardPaymentContent value as its receiver.
           with(MemberCardPaymentContent(
           member, onSelectMember, canPayFull, onConfirm, onComplement, onDismiss,
               safeFinalAmount, balance, shortage)) { Content() }
        }
    }
}

/**
 * 代金券选择弹窗：
 *  1. 选券后按券计算抵扣额，最多抵到应收金额；
 *  2. 券覆盖全单 → 直接支付；
 *  3. 券不足以覆盖全单 → 补余额或补差。
 */
@Composable
fun VoucherSelectDialog(
    finalAmount: Double,
    coupons: List<com.selvolix.weighingscale.data.model.MemberCoupon>,
    selectedVoucher: com.selvolix.weighingscale.data.model.MemberCoupon?,
    onSelect: (com.selvolix.weighingscale.data.model.MemberCoupon) -> Unit,
    onConfirm: () -> Unit,                    // 券足额覆盖，直接支付
    onComplement: () -> Unit,                 // 券不足 → 补差
    onComplementWithBalance: () -> Unit,      // 券不足 → 补余额（会员卡余额抵扣）
    onDismiss: () -> Unit
) {
    val safeFinalAmount = if (finalAmount.isNaN() || finalAmount.isInfinite() || finalAmount < 0) 0.0 else finalAmount
    // The discount is whatever calculateDiscount returns for the total with an empty list, clamped
    // to 0..total. No voucher means 0.
    val deduct = selectedVoucher?.calculateDiscount(safeFinalAmount, emptyList())?.coerceAtLeast(0.0)?.coerceAtMost(safeFinalAmount) ?: 0.0
    // Full payment needs a voucher whose clamped discount reaches the total. Example: total 30
    // with discount 10 leaves 20 remaining.
    val canPayFull = selectedVoucher != null && deduct + 0.000000001 >= safeFinalAmount
    // 券不足时剩余金额
    val remaining = (safeFinalAmount - deduct).coerceAtLeast(0.0)
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.85f), shape = RoundedCornerShape(16.dp)) {
           VoucherSelectDialogContent(
           coupons, selectedVoucher, safeFinalAmount, onSelect, canPayFull, onConfirm,
               onComplementWithBalance, onComplement, onDismiss, deduct, remaining)
        }
    }
}

/** 补差支付选项弹窗：现金 / 微信(扫码+二维码) / 支付宝(扫码+二维码) / 会员余额 */
@Composable
fun ComplementPaymentDialog(
    finalAmount: Double,
    deductions: List<Payment>,
    remaining: Double,
    showMemberBalanceOption: Boolean,
    onCash: () -> Unit,
    onWechatScanPay: () -> Unit,
    onWechatShowQr: () -> Unit,
    onAlipayScanPay: () -> Unit,
    onAlipayShowQr: () -> Unit,
    onMemberBalance: () -> Unit,
    onDismiss: () -> Unit,
    directPayEnabled: Boolean = true
) {
    // Amounts and deductions are passed through unchanged. The direct-pay flag goes to the content
    // to control the wallet options.
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth(0.9f), shape = RoundedCornerShape(16.dp)) {
           ComplementPaymentDialogContent(
           onCash, directPayEnabled, onWechatScanPay, onAlipayScanPay, onWechatShowQr, onAlipayShowQr,
               showMemberBalanceOption, onMemberBalance, onDismiss, deductions, finalAmount, remaining)
        }
    }
}
