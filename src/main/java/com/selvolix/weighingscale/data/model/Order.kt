/*
 * Holds one sales order as an immutable snapshot: store, cashier, line items, amount breakdown,
 * delivery fees, payments, member, coupon, delivery details, status, timestamps and notes.
 * Construction assigns a random UUID id, an order number from generateOrderNo(), and the current
 * time to createdAt and updatedAt. The members in the class body are recomputed from items,
 * payments and the stored amounts on every access and are never cached. Copying with new amounts
 * or items therefore updates them automatically.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

// ============ 订单 ============
data class Order(
    val id: String = UUID.randomUUID().toString(),
    val orderNo: String = generateOrderNo(),

    // 店铺信息
    val branchId: String = "",
    val branchName: String = "",
    val registerNo: String = "01",

    // 收银员
    val cashierId: String = "",
    val cashierName: String = "",

    // 商品明细
    val items: List<OrderItem> = emptyList(),

    // 金额信息
    val subtotal: Double = 0.0,               // 商品小计
    val totalCost: Double = 0.0,              // 总成本
    val discountAmount: Double = 0.0,         // 总优惠
    val promotionDiscount: Double = 0.0,      // 促销优惠
    val memberDiscount: Double = 0.0,         // 会员优惠
    val couponDiscount: Double = 0.0,         // 优惠券优惠
    val pointsDiscount: Double = 0.0,         // 积分抵扣
    val roundingAmount: Double = 0.0,         // 抹零金额

    // ✅ 外卖费用
    val deliveryFee: Double = 0.0,            // 外卖费
    val packagingFee: Double = 0.0,           // 打包费
    val otherFee: Double = 0.0,               // 其他费用

    val finalAmount: Double = 0.0,            // 最终应收

    // 支付信息
    val payments: List<Payment> = emptyList(),
    val paidAmount: Double = 0.0,             // 实付
    val changeAmount: Double = 0.0,           // 找零
    val changeToBalance: Double = 0.0,        // 找零入余额

    // 会员信息
    val memberId: String? = null,
    val memberName: String = "",
    val memberCard: String = "",
    val memberLevel: String = "",
    val memberPoints: Int = 0,                // 订单时积分
    val earnedPoints: Int = 0,                // 本单获得积分
    val memberBalance: Double = 0.0,          // 订单时会员余额
    val balanceDeducted: Double = 0.0,        // 本单扣除会员余额

    // 优惠券
    val couponId: String? = null,
    val couponCode: String = "",
    val couponName: String = "",

    // 外卖信息
    val deliveryId: String? = null,
    val deliveryRequired: Boolean = false,
    val deliveryName: String = "",
    val deliveryPhone: String = "",
    val deliveryAddress: String = "",
    val deliveryFeePaid: Double = 0.0,        // 用户支付的外卖费

    // 订单状态
    val status: OrderStatus = OrderStatus.PENDING,
    val isOffline: Boolean = false,           // 是否离线订单
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val isPrinted: Boolean = false,           // 是否已打印小票
    val source: OrderSource = OrderSource.POS,

    // 退单信息
    val refundInfo: RefundInfo? = null,

    // 时间
    val createdAt: Long = System.currentTimeMillis(),
    val paidAt: Long? = null,                 // 支付时间
    val completedAt: Long? = null,
    val refundedAt: Long? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val suspendId: String = "",               // 挂单号

    // 备注
    val note: String = "",
    val priceChangeReason: String = "",       // 改价原因
    val internalNote: String = ""
) {
    // Sums quantity over all items, so an order with no items gives 0.
    val totalQuantity: Int get() = items.sumOf { it.quantity }
    // Sums item weights the same way, giving 0.0 for no items.
    val totalWeight: Double get() = items.sumOf { it.weight }
    // Yields one method per payment, in payment order, so a split payment that uses the same
    // method twice lists it twice.
    val paymentMethods: List<PaymentMethod> get() = payments.map { it.method }
    // Can go negative when cost exceeds the amount receivable; for example, 100.0 - 70.0 = 30.0.
    val profit: Double get() = finalAmount - totalCost
    // Gives profit as a percentage of finalAmount, so 30.0 / 100.0 * 100 = 30.0. The guard returns
    // 0.0 when finalAmount is zero or negative, which avoids dividing by zero.
    val profitRate: Double get() = if (finalAmount > 0) (profit / finalAmount) * 100 else 0.0
    // Overpayment also counts as fully paid, and a default order with both amounts at 0.0 is
    // already fully paid.
    val isFullyPaid: Boolean get() = paidAmount >= finalAmount
    // True only for a strictly positive coupon discount, as with the points check below.
    fun hasCouponDiscount(): Boolean = couponDiscount > 0
    fun hasPointsDiscount(): Boolean = pointsDiscount > 0
}
