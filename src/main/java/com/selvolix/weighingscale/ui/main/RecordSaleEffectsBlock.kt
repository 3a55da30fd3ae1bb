/*
 * Applies the effects of a paid order in a fixed order: member balance changes, then points and
 * auto-issued coupons, then voucher redemption, then stock deduction for each item, then a product
 * reload into _uiState. The member is held in a reassigned variable, so each balance step works on
 * the member returned by the one before.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.BalanceRecordType
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.service.CouponService
import com.selvolix.weighingscale.service.InventoryService
import com.selvolix.weighingscale.service.MemberPointsManager
import kotlinx.coroutines.flow.update

/**
 * 订单收款后的会员与库存变动：会员卡扣款、找零转存记余额流水；按积分规则记积分、按满额规则发券；
 * 核销所用代金券；逐个商品扣库存（记库存流水）。各项经离线队列上传。
 */
internal suspend fun MainViewModel.recordSaleEffectsBlock(order: Order, member: Member?, voucher: MemberCoupon?) {
    // Prefers the repository's copy of the member and falls back to the passed object only when
    // the lookup returns null.
    var m = member?.let { offlineRepository.getMemberById(it.id) ?: it }
    if (m != null) {
        // The card deduction is applied before the change-to-balance top-up, and the top-up uses
        // the member returned by the deduction.
        if (order.balanceDeducted > 0) m = changeMemberBalance(m, -order.balanceDeducted, BalanceRecordType.CONSUME, "会员卡消费", order.id)
        if (order.changeToBalance > 0) m = changeMemberBalance(m, order.changeToBalance, BalanceRecordType.RECHARGE, "找零转存", order.id)
        MemberPointsManager.getInstance(context).earnPointsOnPurchase(m, order.finalAmount, order.id)
        CouponService.getInstance(context).autoIssueCouponOnPurchase(m, order.finalAmount, order.id)
    }
    // Redemption needs a member; without one, a voucher is skipped with no log entry.
    if (voucher != null && m != null) {
        val r = CouponService.getInstance(context).redeemCoupon(
            voucher, m, order.id, order.orderNo, order.finalAmount, order.branchId, order.branchName, order.cashierId, order.cashierName
        )
        // A failed redemption is only logged; the balance, points and stock steps are not undone.
        if (!r.success) AppLogCollector.w(TAG, "[收款] 代金券核销失败 ${voucher.code}: ${r.message}")
    }
    val inventory = InventoryService.getInstance(context)
    // A failure on one item is logged, and the loop goes on with the remaining items.
    order.items.forEach {
        inventory.decreaseStock(it.productId, it.quantity, it.weight, orderId = order.id, operatorId = order.cashierId, operatorName = order.cashierName)
            .onFailure { e -> AppLogCollector.w(TAG, "[库存] ${it.productName} 扣减失败: ${e.message}") }
    }
    // Reloading the products lets the UI state pick up the stock counts after the deductions.
    val products = offlineRepository.getProducts()
    _uiState.update { it.copy(products = products) }
}
