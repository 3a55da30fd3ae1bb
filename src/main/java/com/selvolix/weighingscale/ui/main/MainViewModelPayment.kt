/*
 * Drives checkout: rounding the amount due, taking payment by cash, by a QR code the customer
 * scans, by scanning the customer's code, by member card or voucher, or by combinations of these,
 * and turning the settled cart into a PAID Order. Partial tenders collect in pendingDeductions;
 * startComplement decides whether they cover finalAmount or whether the complement dialog must
 * collect the rest. completePayment appends the final tender to those deductions, builds and saves
 * the order, resets the cart and every payment dialog, then triggers drawer, printing, voice,
 * customer display, offline reporting and upload. QR work runs in qrPayJob, which each new QR
 * flow, mock confirmation or dialog close cancels first.
 */
package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderItem
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.Payment
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.RoundingType
import com.selvolix.weighingscale.data.remote.ApiResponse
import com.selvolix.weighingscale.data.remote.SyncManager
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.service.PaymentInfo
import com.selvolix.weighingscale.service.PaymentVoiceService
import com.selvolix.weighingscale.service.ReceiptItem
import com.selvolix.weighingscale.service.ReceiptOrder
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.floor

/** 线上收款通道（其余为线下收款，完成后上报） */
private val QR_METHODS = setOf(PaymentMethod.WECHAT, PaymentMethod.ALIPAY, PaymentMethod.UNION_PAY, PaymentMethod.SHOUQIANBA)

/**
 * Rounds half up to two decimals: 3.456 gives 3.46.
 */
private fun cents(d: Double) = Math.round(d * 100.0) / 100.0

// ── 抹零 ──

fun MainViewModel.setRoundingType(type: RoundingType) {
    _uiState.update { it.copy(roundingType = type) }
    // Reapplying right after the type changes works because applyRounding first restores the
    // previous rounding, so switching types never compounds.
    applyRounding()
}

/** 按当前抹零方式对当前应收（含整单改价，先退回上次抹零）抹零（抹角：舍到元；自动抹分：舍到角），返回抹零后的应收 */
fun MainViewModel.applyRounding(): Double {
    _uiState.update { s ->
        val amount = cents(s.finalAmount + s.roundingAmount)
        val rounded = when (s.roundingType) {
            RoundingType.NONE -> amount
            // The 1e-6 keeps a whole amount held as 22.9999999 from flooring to 22.
            RoundingType.JIAO -> floor(amount + 1e-6)
            // 23.47 × 10 = 234.7, which floors to 234, giving 23.4.
            RoundingType.AUTO -> floor(amount * 10 + 1e-6) / 10
        }
        // roundingAmount keeps what was removed so the next call can restore it.
        s.copy(finalAmount = cents(rounded), roundingAmount = cents(amount - rounded))
    }
    return _uiState.value.finalAmount
}

// ── 收款完成 / 失败 ──

/** 收款弹窗确认：现金按实收结算，找零中未找出的部分转入会员余额；其它方式按金额记账 */
fun MainViewModel.submitPayment(method: PaymentMethod, received: Double, change: Double, phone: String?) {
    // Non-cash methods go straight to completePayment with the received amount; change and phone
    // are not used.
    if (method != PaymentMethod.CASH) return completePayment(method, received)
    val s = _uiState.value
    // The deposit is the part of the change not handed back. For example, received 100, due 87.30
    // and change given 12 leave 0.70 for the balance; a negative result is clamped to 0.
    val deposit = cents(received - s.finalAmount - change).coerceAtLeast(0.0)
    // Without a typed phone, the attached member's phone is used.
    viewModelScope.launch { completeCashPaymentWithDepositBlock(deposit, phone ?: s.currentMember?.phone, received) }
}

/**
 * 完成收款：连同已抵扣的各笔生成订单，本地保存并上传，线下收款上报；会员余额、代金券随之更新；
 * 按设置开钱箱、打印小票，客显显示找零。
 */
fun MainViewModel.completePayment(
    method: PaymentMethod,
    amount: Double,
    transactionId: String? = null,
    depositAmount: Double = 0.0,
    memberUserId: String? = null
) {
    // This snapshot is taken before launch, so the order is built from the cart as it was even
    // though state is reset inside the coroutine.
    val s = _uiState.value
    viewModelScope.launch {
        // A memberUserId, such as one from deposit registration, overrides the attached member; a
        // failed lookup falls back to currentMember.
        val member = memberUserId?.let { offlineRepository.getMemberById(it) } ?: s.currentMember
        // The final tender goes after earlier deductions; offline tenders get an empty transaction
        // id.
        val payments = s.pendingDeductions + Payment(method, amount, transactionId.orEmpty())
        val paid = cents(payments.sumOf { it.amount })
        // Change is total paid minus due and never negative: cash 100 on 87.30 gives 12.70.
        val change = cents(paid - s.finalAmount).coerceAtLeast(0.0)
        // balanceDeducted sums every member-card tender, including deductions.
        val cardPaid = payments.filter { it.method == PaymentMethod.MEMBER_CARD }.sumOf { it.amount }
        val now = System.currentTimeMillis()
        // changeAmount subtracts the deposit: change 12.70 with a 0.70 deposit records 12.00
        // handed back and 0.70 to balance.
        val order = Order(
            branchId = s.settings.branchId, branchName = s.settings.branchName, registerNo = s.settings.registerNo,
            cashierId = s.settings.cashierId, cashierName = s.settings.cashierName,
            items = s.cartItems.map {
                // Per-item discount is subtotal minus final amount; promotion name and discount
                // are looked up by cart item id.
                OrderItem(
                    productId = it.product.id, productName = it.product.name, productBarcode = it.product.barcode,
                    category = it.product.category, quantity = it.quantity, weight = it.weight, price = it.price,
                    cost = it.product.cost, discountAmount = it.subtotal - it.finalAmount, subtotal = it.subtotal,
                    totalCost = it.totalCost, finalAmount = it.finalAmount,
                    promotionName = s.promotionOutcome.promotionOf(it.id)?.promotionName.orEmpty(),
                    promotionDiscount = s.promotionOutcome.discountOf(it.id)
                )
            },
            subtotal = s.totalAmount, totalCost = s.cartItems.sumOf { it.totalCost },
            discountAmount = s.discountAmount, promotionDiscount = s.promotionDiscount, memberDiscount = s.memberDiscount,
            couponDiscount = s.couponDiscount, pointsDiscount = s.pointsDiscount, roundingAmount = s.roundingAmount,
            finalAmount = s.finalAmount, payments = payments, paidAmount = paid,
            changeAmount = cents(change - depositAmount), changeToBalance = depositAmount,
            memberId = member?.id, memberName = member?.name.orEmpty(), memberCard = member?.cardNumber.orEmpty(),
            memberBalance = member?.balance ?: 0.0, balanceDeducted = cardPaid,
            couponId = s.selectedVoucher?.id, couponName = s.selectedVoucher?.name.orEmpty(), priceChangeReason = s.priceChangeReason,
            status = OrderStatus.PAID, isOffline = s.isOffline, paidAt = now, completedAt = now
        )
        // State is reset before saving and printing, so the UI shows the result at once; the cart,
        // member, coupon, voucher and deductions are cleared and every payment dialog closes. The
        // message uses the snapshot's finalAmount.
        _uiState.update {
            recalcCart(it.copy(
                cartItems = emptyList(), roundingAmount = 0.0, orders = listOf(order) + it.orders,
                currentMember = null, memberDiscount = 0.0, currentCoupon = null, couponDiscount = 0.0, pointsDiscount = 0.0,
                orderComplete = true, lastOrder = order, receivedAmount = paid, changeAmount = order.changeAmount,
                showPaymentDialog = false, showQrPayDialog = false, showScanPayDialog = false,
                showMixedPaymentDialog = false, showMemberCardDialog = false, showVoucherSelectDialog = false,
                showComplementDialog = false, showComplementCashInput = false, comboPayActive = false,
                pendingDeductions = emptyList(), complementRemaining = 0.0, pendingCashAmount = 0.0,
                selectedVoucher = null, voucherDeductAmount = 0.0,
                paymentResultVisible = true, paymentResultSuccess = true,
                paymentResultMessage = "收款成功 ¥%.2f".format(s.finalAmount),
                paymentResultShowCashDetail = method == PaymentMethod.CASH,
                paymentResultCash = paid, paymentResultChange = order.changeAmount
            ))
        }
        AppLogCollector.i(TAG, "[收款] 订单完成 ${order.orderNo} ${payments.joinToString { "${it.method}:${it.amount}" }} 找零=$change 转存=$depositAmount")
        // The order is stored locally before any side effect or upload.
        offlineRepository.saveOrder(order)
        // The voucher is passed on only if a COUPON tender is among the payments; otherwise null.
        recordSaleEffectsBlock(order, member, s.selectedVoucher.takeIf { payments.any { it.method == PaymentMethod.COUPON } })
        val cashPaid = payments.any { it.method == PaymentMethod.CASH }
        // The drawer opens only when some tender is cash and the setting is on.
        if (cashPaid && s.settings.autoOpenDrawer) deviceManager.openCashDrawer(DrawerResultHandler(this@completePayment))
        if (s.settings.autoPrintReceipt) deviceManager.printReceipt(order.toReceiptOrder(), false, PrintReceiptCallback(this@completePayment))
        PaymentVoiceService.speakPayments(payments)
        activity?.showCompleteMode(order.finalAmount, order.changeAmount)
        // Tenders outside the QR channels are reported as offline payments; nothing is reported
        // when there are none.
        payments.filter { it.method !in QR_METHODS }.takeIf { it.isNotEmpty() }?.let { reportOfflinePaymentsBlock(order, it) }
        SyncManager.getInstance(context).uploadOfflineOrders()
        // The snapshot cart is used because the cart in state has already been cleared.
        deductStoreCodeBatchesBlock(s.cartItems, s.settings)
        finishExchangePayment()
    }
}

/**
 * Maps an order to the printer model; each item keeps only name, quantity, weight, price and final
 * amount, and payments carry the method's display name.
 */
internal fun Order.toReceiptOrder() = ReceiptOrder(
    storeName = branchName, orderNo = orderNo, cashierName = cashierName, registerNo = registerNo,
    items = items.map { ReceiptItem(it.productName, it.quantity, it.weight, it.price, it.finalAmount) },
    subtotal = subtotal, discountAmount = discountAmount, memberDiscount = memberDiscount, couponDiscount = couponDiscount,
    roundingAmount = roundingAmount, finalAmount = finalAmount,
    payments = payments.map { PaymentInfo(it.method.displayName, it.amount) },
    changeAmount = changeAmount, changeToBalance = changeToBalance, memberName = memberName, memberCard = memberCard
)

fun MainViewModel.notifyPaymentFailed(message: String) {
    AppLogCollector.w(TAG, "[收款] $message")
    // Only the result panel changes; cart, deductions and open dialogs stay as they are.
    _uiState.update { it.copy(paymentResultVisible = true, paymentResultSuccess = false, paymentResultMessage = message) }
}

fun MainViewModel.dismissPaymentResult() {
    // Dismissing also clears orderComplete.
    _uiState.update { it.copy(paymentResultVisible = false, orderComplete = false) }
}

/** 找零转存：按手机号找会员，没有则建档；返回会员 ID，失败返回 null */
internal suspend fun MainViewModel.registerMemberForDeposit(phone: String): String? = try {
    // Any exception from lookup or creation is logged and turned into null.
    memberByPhone(phone).id
} catch (e: Exception) {
    AppLogCollector.e(TAG, "找零转存建档失败: ${e.message}")
    null
}

// ── 扫码收款（顾客扫收款码） ──

fun MainViewModel.toPaymentType(method: PaymentMethod): PaymentType = when (method) {
    // Methods with no counterpart, such as COUPON, fall to PaymentType.NONE.
    PaymentMethod.CASH -> PaymentType.CASH
    PaymentMethod.WECHAT -> PaymentType.WECHAT
    PaymentMethod.ALIPAY -> PaymentType.ALIPAY
    PaymentMethod.UNION_PAY -> PaymentType.UNION_PAY
    PaymentMethod.SHOUQIANBA -> PaymentType.SHOUQIANBA
    PaymentMethod.MEMBER_CARD -> PaymentType.MEMBER_CARD
    PaymentMethod.MIXED -> PaymentType.MIXED
    else -> PaymentType.NONE
}

/** 出示收款码：向后台下单（银联走 bank，收钱吧走聚合码），随后轮询到账 */
fun MainViewModel.startQrPayment(method: PaymentMethod, amount: Double = _uiState.value.finalAmount) {
    // Cancels any earlier request or poll, so only one QR job runs.
    qrPayJob?.cancel()
    _uiState.update {
        // The dialog opens in a loading state holding the method and amount.
        it.copy(showPaymentDialog = false, showQrPayDialog = true, qrPayState = QrPayState(loading = true, method = method, amount = amount))
    }
    // 先记下再启动：下单回包早到时，协程体里 pollQrPayment 记下的轮询任务不被这里覆盖
    qrPayJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
        // Flags select the UnionPay or aggregate-code route; the amount is rounded to cents and
        // the method name lowercased.
        requestQrPayment(method == PaymentMethod.UNION_PAY, cents(amount), method == PaymentMethod.SHOUQIANBA, method.name.lowercase(), method)
    }
    qrPayJob?.start()
}

fun MainViewModel.pollQrPayment(orderNo: String, method: PaymentMethod, amount: Double, windowSec: Int) {
    // The poll replaces the request job as qrPayJob, so close and mock confirmation cancel the
    // poll.
    qrPayJob = viewModelScope.launch { QrPaymentPoll(windowSec, method, orderNo, this@pollQrPayment, amount)() }
}

/** 模拟到账（mock 模式）：停止轮询，由确认接口直接完成 */
fun MainViewModel.confirmMockPayment() {
    qrPayJob?.cancel()
    // Polling is cancelled before the confirm task runs with the current qrPayState.
    qrPayJob = viewModelScope.launch { ConfirmMockPaymentTask(this@confirmMockPayment, _uiState.value.qrPayState).run() }
}

/** 关闭收款码弹窗：停止轮询；未到账时放弃本次组合/补差 */
fun MainViewModel.closeQrPayDialog() {
    qrPayJob?.cancel()
    // Closing drops pending deductions, the combo flag and the remainder; cart and rounding are
    // kept.
    _uiState.update { it.copy(showQrPayDialog = false, pendingDeductions = emptyList(), comboPayActive = false, complementRemaining = 0.0) }
}

fun MainViewModel.updateCustomerDisplayForPayment(qr: String, type: PaymentType) {
    activity?.showPaymentQRCode(type, qr)
}

fun MainViewModel.updateCustomerDisplayForAggregate(codes: List<AggregateQrCode>, amount: Double) {
    // codes must be non-empty, because first() throws otherwise; the expiry comes from qrPayState.
    activity?.updateCustomerDisplay(CustomerDisplayData(
        displayMode = CustomerDisplayMode.PAYMENT, totalAmount = amount, paymentType = PaymentType.SHOUQIANBA,
        paymentQrCode = codes.first().qrCode, aggregateQrCodes = codes, qrExpiresAt = _uiState.value.qrPayState.expiresAt
    ))
}

// ── 扫顾客付款码 ──

fun MainViewModel.startScanPay(method: PaymentMethod, amount: Double = _uiState.value.finalAmount) {
    // The amount is fixed in cents when the dialog opens.
    _uiState.update { it.copy(showPaymentDialog = false, showScanPayDialog = true, scanPayState = ScanPayState(method = method, amount = cents(amount))) }
}

/** 扫到付款码：带付款码向后台下单，mock 模式随即确认到账；查到 PAID 即完成收款 */
internal suspend fun MainViewModel.payWithAuthCode(authCode: String) {
    // The snapshot fixes method and amount for both the prepay request and completePayment.
    val st = _uiState.value.scanPayState
    fun show(status: String, error: String = "") =
        _uiState.update { it.copy(scanPayState = it.scanPayState.copy(loading = status == "PAYING", status = status, error = error)) }
    _uiState.update { it.copy(scanPayState = st.copy(lastAuthCode = authCode)) }
    show("PAYING")
    // Pulls the nested "data" object from the response body; yields null when the body is missing
    // or not parseable.
    fun data(r: ApiResponse<String>) = r.data?.let { runCatching { JsonParser.parseString(it).asJsonObject.getAsJsonObject("data") }.getOrNull() }
    // Each attempt sends a fresh random orderId.
    val resp = networkClient.post("/api/payment/cashier/prepay", mapOf(
        "orderId" to UUID.randomUUID().toString(), "amount" to st.amount, "method" to st.method.name.lowercase(), "auth_code" to authCode))
    // A missing trade ends with the server error or a default message.
    val trade = data(resp) ?: return show("ERROR", resp.error ?: "下单失败")
    val no = trade.get("out_trade_no")?.asString.orEmpty()
    val mock = trade.get("mock")?.asBoolean ?: false
    _uiState.update { it.copy(scanPayState = it.scanPayState.copy(outTradeNo = no, mock = mock, channel = trade.get("channel")?.asString.orEmpty())) }
    // In mock mode the trade is confirmed right away, before polling starts.
    if (mock) networkClient.post("/api/payment/cashier/confirm", mapOf("out_trade_no" to no))
    // Up to 60 queries one second apart, about one minute. PAID completes the sale with the
    // transaction id, CLOSED or NOT_FOUND stop with an error, and any other or missing status
    // keeps polling.
    repeat(60) {
        val q = data(networkClient.get("/api/payment/cashier/query", mapOf("out_trade_no" to no)))
        when (q?.get("status")?.asString) {
            "PAID" -> {
                val tx = q.get("transaction_id")?.asString.orEmpty()
                _uiState.update { it.copy(scanPayState = it.scanPayState.copy(loading = false, status = "PAID", transactionId = tx)) }
                return completePayment(st.method, st.amount, tx)
            }
            "CLOSED", "NOT_FOUND" -> return show("ERROR", "付款失败，收款单已关闭")
        }
        delay(1000)
    }
    // Reached only after all 60 queries without a final status.
    show("ERROR", "付款失败，收款超时")
}

fun MainViewModel.closeScanPayDialog() {
    // Same reset as closing the QR dialog: deductions, combo flag and remainder are dropped.
    _uiState.update { it.copy(showScanPayDialog = false, pendingDeductions = emptyList(), comboPayActive = false, complementRemaining = 0.0) }
}

// ── 组合收款 ──

fun MainViewModel.openMixedPayment() {
    _uiState.update { it.copy(showPaymentDialog = false, showMixedPaymentDialog = true) }
}

/** 组合收款：线下各笔先记为抵扣，线上一笔出示收款码收取；没有线上笔时直接完成 */
fun MainViewModel.startCombinedPay(payments: List<Payment>) {
    // Only the first QR tender is charged online; later QR tenders stay in the offline list. For
    // example, [CASH 50, WECHAT 30] gives online WECHAT 30 and offline [CASH 50].
    val online = payments.firstOrNull { it.method in QR_METHODS }
    // Every entry equal to the online tender is removed, duplicates included.
    val offline = payments - listOfNotNull(online).toSet()
    // pendingCashAmount totals only the cash entries among the offline tenders.
    _uiState.update {
        it.copy(showMixedPaymentDialog = false, comboPayActive = true,
            pendingCashAmount = offline.filter { p -> p.method == PaymentMethod.CASH }.sumOf { p -> p.amount })
    }
    if (online != null) {
        // Offline tenders become deductions before the QR starts, so completePayment counts them
        // with the online one.
        _uiState.update { it.copy(pendingDeductions = offline) }
        startQrPayment(online.method, online.amount)
    } else startComplement(offline)
}

fun MainViewModel.loadMixedPaymentCoupons() {
    val member = _uiState.value.currentMember ?: return
    viewModelScope.launch {
        // Only valid coupons are kept; with no attached member nothing is loaded.
        val coupons = offlineRepository.getMemberCoupons(member.id).filter { it.isValid() }
        _uiState.update { it.copy(memberCoupons = coupons) }
    }
}

fun MainViewModel.clearMixedVoucher() {
    _uiState.update { it.copy(selectedVoucher = null, voucherDeductAmount = 0.0) }
}

fun MainViewModel.cancelMixedPayment() {
    _uiState.update { it.copy(showMixedPaymentDialog = false, comboPayActive = false, selectedVoucher = null, voucherDeductAmount = 0.0) }
}

// ── 代金券 ──

fun MainViewModel.openVoucherPayment() {
    _uiState.update { it.copy(showPaymentDialog = false, showVoucherSelectDialog = true) }
    loadMixedPaymentCoupons()
}

fun MainViewModel.selectVoucher(coupon: MemberCoupon) {
    // The deduction is the coupon's discount on finalAmount with no item list, clamped to 0
    // through finalAmount: a 30 coupon on a 25 due deducts 25.
    _uiState.update {
        it.copy(selectedVoucher = coupon,
            voucherDeductAmount = cents(coupon.calculateDiscount(it.finalAmount, emptyList()).coerceIn(0.0, it.finalAmount)))
    }
}

private fun MainViewModel.voucherPayment(): Payment {
    val s = _uiState.value
    // The coupon tender's remark is the voucher's name, or empty when none is selected.
    return Payment(PaymentMethod.COUPON, s.voucherDeductAmount, remark = s.selectedVoucher?.name.orEmpty())
}

/**
 * Sends the voucher as the only deduction; voucherComplement does the same.
 */
fun MainViewModel.confirmVoucherPayment() = startComplement(listOf(voucherPayment()))

fun MainViewModel.cancelVoucherPayment() {
    _uiState.update { it.copy(showVoucherSelectDialog = false, selectedVoucher = null, voucherDeductAmount = 0.0) }
}

fun MainViewModel.voucherComplement() = startComplement(listOf(voucherPayment()))

/** 券不足：余下部分先用会员余额抵扣，仍不足再补差 */
fun MainViewModel.voucherComplementWithBalance() {
    val s = _uiState.value
    // Uses the lesser of the member's balance and what the voucher leaves. For example, due 50,
    // voucher 20 and balance 100 give 30; with no member it is 0 and the card tender is omitted.
    val balance = minOf(s.currentMember?.balance ?: 0.0, s.finalAmount - s.voucherDeductAmount)
    startComplement(listOfNotNull(voucherPayment(), Payment(PaymentMethod.MEMBER_CARD, cents(balance)).takeIf { balance > 0 }))
}

// ── 会员卡 ──

fun MainViewModel.openMemberCardPayment() {
    _uiState.update { it.copy(showPaymentDialog = false, showMemberCardDialog = true) }
}

fun MainViewModel.confirmMemberCardPayment() {
    _uiState.update { it.copy(showMemberCardDialog = false) }
    // The full finalAmount is charged to the card, read after the dialog closes.
    completePayment(PaymentMethod.MEMBER_CARD, _uiState.value.finalAmount)
}

fun MainViewModel.cancelMemberCardPayment() {
    _uiState.update { it.copy(showMemberCardDialog = false) }
}

/**
 * The whole balance becomes the deduction; a zero balance or no member yields no deduction, so a
 * positive due goes to the complement dialog.
 */
fun MainViewModel.memberCardComplement() =
    startComplement(listOfNotNull(Payment(PaymentMethod.MEMBER_CARD, _uiState.value.currentMember?.balance ?: 0.0).takeIf { it.amount > 0 }))

// ── 补差价 ──

/** 记下抵扣各笔：已足额则以最后一笔完成收款，否则弹出补差选项 */
private fun MainViewModel.startComplement(deductions: List<Payment>) {
    // Remaining is due minus deductions: due 50 with a voucher of 20 leaves 30 and shows the
    // dialog.
    val remaining = cents(_uiState.value.finalAmount - deductions.sumOf { it.amount })
    _uiState.update {
        it.copy(showVoucherSelectDialog = false, showMemberCardDialog = false, pendingDeductions = deductions,
            complementRemaining = remaining.coerceAtLeast(0.0), showComplementDialog = remaining > 0.0)
    }
    // When deductions cover the due, the last one becomes the final tender and is removed from
    // pendingDeductions so it is not counted twice.
    if (remaining <= 0.0) {
        _uiState.update { it.copy(pendingDeductions = deductions.dropLast(1)) }
        completePayment(deductions.last().method, deductions.last().amount)
    }
}

fun MainViewModel.complementCash() {
    _uiState.update { it.copy(showComplementDialog = false, showComplementCashInput = true) }
}

fun MainViewModel.complementScanPay(method: PaymentMethod) {
    _uiState.update { it.copy(showComplementDialog = false) }
    // Scan pay is opened for the remainder only.
    startScanPay(method, _uiState.value.complementRemaining)
}

fun MainViewModel.complementShowQr(method: PaymentMethod) {
    _uiState.update { it.copy(showComplementDialog = false) }
    startQrPayment(method, _uiState.value.complementRemaining)
}

fun MainViewModel.complementMemberBalance() {
    _uiState.update { it.copy(showComplementDialog = false) }
    // The remainder is charged to the member card as the final tender.
    completePayment(PaymentMethod.MEMBER_CARD, _uiState.value.complementRemaining)
}

fun MainViewModel.cancelComplement() {
    _uiState.update {
        // Cancelling drops every deduction and the voucher and ends combo mode.
        it.copy(showComplementDialog = false, pendingDeductions = emptyList(), complementRemaining = 0.0,
            comboPayActive = false, selectedVoucher = null, voucherDeductAmount = 0.0)
    }
}

fun MainViewModel.cancelComplementCash() {
    // Returns to the complement options with deductions kept.
    _uiState.update { it.copy(showComplementCashInput = false, showComplementDialog = true) }
}

/** 开箱密码即当前收银员的登录密码，由服务端登录接口校验。 */
fun MainViewModel.verifyDrawerPassword(password: String, onResult: (Boolean, String) -> Unit) {
    viewModelScope.launch {
        // The cashier id is sent as the login code.
        val resp = networkClient.post("/api/auth/login", mutableMapOf<String, Any>("code" to _uiState.value.settings.cashierId, "password" to password))
        // The check succeeds only when the call succeeds and the body's code is 200; the message
        // is the error text or empty.
        onResult(resp.success && resp.data?.let { JsonParser.parseString(it).asJsonObject.get("code")?.asInt } == 200, resp.error ?: "")
    }
}
