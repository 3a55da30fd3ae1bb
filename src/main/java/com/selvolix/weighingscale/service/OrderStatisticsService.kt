/*
 * Computes sales reports by reading every order from the offline repository, filtering them by
 * status and date in memory, and folding what remains into summary objects. Both date-range
 * queries, by date string or by timestamp, end in calculateStatistics. It derives totals,
 * discounts, payment splits, member figures, product and category rankings, and hourly and daily
 * sales. The sales trend and the daily report reuse those queries one day at a time. The
 * time-slot, top-product, payment, refund and member queries each read the repository themselves
 * and aggregate on their own. One instance is shared through getInstance, and most suspend queries
 * run their repository work on the IO dispatcher.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import com.selvolix.weighingscale.data.model.DailyReport
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatistics
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.TimeSlotAnalysis
import com.selvolix.weighingscale.data.model.TopCategory
import com.selvolix.weighingscale.data.model.TopProduct
import com.selvolix.weighingscale.data.repository.OfflineRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 订单统计分析服务
 */
class OrderStatisticsService private constructor(private val context: Context) {
    
    /**
     * Every query below loads the full order list from this repository and filters it in memory;
     * nothing is cached between calls.
     */
    internal val repository = OfflineRepository.getInstance(context)
    /**
     * The custom getter builds a new formatter on every access, because SimpleDateFormat is not
     * thread-safe and these queries run on IO threads. It also means one formatter is created per
     * order inside the filters.
     */
    internal val dateFormat: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
    
    private val _todayStats = MutableStateFlow<OrderStatistics?>(null)
    /**
     * Read-only view of the private flow, so callers can observe it but not assign to it.
     */
    val todayStats: StateFlow<OrderStatistics?> = _todayStats

    
    companion object {
        private var instance: OrderStatisticsService? = null
        
        /**
         * Double-checked creation: the unsynchronized read returns an existing instance cheaply,
         * and the second check inside the lock stops two threads from each building one. Only the
         * application context is kept, so the long-lived singleton does not hold a caller's
         * shorter-lived context.
         */
        fun getInstance(context: Context): OrderStatisticsService {
            return instance ?: synchronized(this) {
                instance ?: OrderStatisticsService(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    /**
     * 获取今日统计数据
     */
    suspend fun getTodayStatistics(): OrderStatistics {
        // Formatting the current time gives today's yyyy-MM-dd key, so both range ends are the
        // same day.
        val today = dateFormat.format(Date())
        return getStatistics(today, today)
    }
    
    /**
     * 获取日期范围统计数据
     */
    suspend fun getStatistics(startDate: String, endDate: String): OrderStatistics = withContext(Dispatchers.IO) {
        // Dates are compared as yyyy-MM-dd strings. Because the format is fixed-width and
        // zero-padded, string order matches calendar order, and both ends are inclusive. Only PAID
        // and REFUNDED orders pass; orders in any other status are dropped before aggregation.
        val allOrders = repository.getOrders()
        val filteredOrders = allOrders.filter { order ->
            val orderDate = dateFormat.format(Date(order.createdAt))
            orderDate >= startDate && orderDate <= endDate && order.status in setOf(OrderStatus.PAID, OrderStatus.REFUNDED)
        }
        
        calculateStatistics(filteredOrders)
    }
    
    /**
     * 按时间戳范围统计
     */
    suspend fun getStatistics(startTime: Long, endTime: Long): OrderStatistics = withContext(Dispatchers.IO) {
        val allOrders = repository.getOrders()
        // Same status rule as the date overload, but the range is on raw createdAt milliseconds
        // and includes both startTime and endTime.
        val filteredOrders = allOrders.filter { order ->
            order.createdAt in startTime..endTime && order.status in setOf(OrderStatus.PAID, OrderStatus.REFUNDED)
        }
        
        calculateStatistics(filteredOrders)
    }
    
    /**
     * 计算统计数据
     */
    private fun calculateStatistics(orders: List<Order>): OrderStatistics {
        // Both lists come from the same filtered input, so totalOrders counts paid and refunded
        // orders together. Every sales, cost, discount, payment and product figure below uses paid
        // orders only.
        val paidOrders = orders.filter { it.status == OrderStatus.PAID }
        val refundedOrders = orders.filter { it.status == OrderStatus.REFUNDED }
        
        // 基础统计
        val totalOrders = orders.size
        val paidOrderCount = paidOrders.size
        val refundedOrderCount = refundedOrders.size
        
        // 金额统计
        val totalAmount = paidOrders.sumOf { it.finalAmount }
        val totalCost = paidOrders.sumOf { it.totalCost }
        val totalProfit = totalAmount - totalCost
        // Refunds come from refunded orders' refundInfo, and a missing refundInfo counts as 0.0.
        // Example: paid orders of 100 and 50 plus one refund of 30 give totalAmount 150, netSales
        // 120 and an avgOrderAmount of 120 / 2 = 60.
        val totalRefund = refundedOrders.sumOf { it.refundInfo?.refundAmount ?: 0.0 }
        val netSales = totalAmount - totalRefund
        val avgOrderAmount = if (paidOrderCount > 0) netSales / paidOrderCount else 0.0
        
        // 优惠统计
        val totalDiscount = paidOrders.sumOf { it.discountAmount }
        val totalPromotionDiscount = paidOrders.sumOf { it.promotionDiscount }
        val totalMemberDiscount = paidOrders.sumOf { it.memberDiscount }
        val totalCouponDiscount = paidOrders.sumOf { it.couponDiscount }
        val totalPointsDiscount = paidOrders.sumOf { it.pointsDiscount }
        
        // 支付方式统计
        val payments = mutableMapOf<PaymentMethod, Double>()
        // Sums every payment line per method, so an order split across two methods adds to both.
        // The five methods read afterwards default to 0.0 when no payment used them.
        paidOrders.forEach { order ->
            order.payments.forEach { payment ->
                payments[payment.method] = (payments[payment.method] ?: 0.0) + payment.amount
            }
        }
        val totalCash = payments[PaymentMethod.CASH] ?: 0.0
        val totalWechat = payments[PaymentMethod.WECHAT] ?: 0.0
        val totalAlipay = payments[PaymentMethod.ALIPAY] ?: 0.0
        val totalMemberCard = payments[PaymentMethod.MEMBER_CARD] ?: 0.0
        val totalCoupon = payments[PaymentMethod.COUPON] ?: 0.0
        
        // 会员统计
        val memberOrders = paidOrders.filter { it.memberId != null }
        val memberOrderCount = memberOrders.size
        val memberOrderAmount = memberOrders.sumOf { it.finalAmount }
        val totalPointsEarned = paidOrders.sumOf { it.earnedPoints }
        
        // 商品统计
        val productStats = mutableMapOf<String, Pair<String, Int>>()
        val categoryStats = mutableMapOf<String, Triple<String, Int, Double>>()
        var totalItems = 0
        
        // The product map is keyed by productId and keeps the first name seen while adding up
        // quantities. The category map keeps name, quantity and subtotal per category. Items with
        // an empty category string still add to totalItems and productStats but are left out of
        // the category figures.
        paidOrders.forEach { order ->
            order.items.forEach { item ->
                totalItems += item.quantity
                
                // 商品统计（保留首次出现的商品名称）
                val existing = productStats[item.productId] ?: Pair(item.productName, 0)
                productStats[item.productId] = Pair(
                    existing.first,
                    existing.second + item.quantity
                )
                
                // 分类统计
                if (item.category.isNotEmpty()) {
                    val existingCat = categoryStats[item.category]
                    categoryStats[item.category] = Triple(
                        item.category,
                        (existingCat?.second ?: 0) + item.quantity,
                        (existingCat?.third ?: 0.0) + item.subtotal
                    )
                }
            }
        }
        
        // 热销商品TOP10
        val topProducts = productStats.entries
            .sortedByDescending { it.value.second }
            .take(10)
            .map { (productId, data) ->
                val productItems = paidOrders.flatMap { it.items }.filter { it.productId == productId }
                TopProduct(
                    productId = productId,
                    productName = data.first,
                    quantity = data.second,
                    amount = productItems.sumOf { it.subtotal }
                )
            }
        
        // 销售分类
        val totalCategoryAmount = categoryStats.values.sumOf { it.third }
        val topCategories = categoryStats.entries
            .sortedByDescending { it.value.third }
            .take(5)
            .map { (category, data) ->
                TopCategory(
                    category,
                    data.first,
                    data.second,
                    data.third,
                    if (totalCategoryAmount > 0) data.third / totalCategoryAmount * 100 else 0.0
                )
            }
        
        // 销售时段
        val hourlySales = calculateHourlySales(paidOrders)
        
        // 日期销售
        val dailySales = paidOrders.groupBy { order ->
            dateFormat.format(Date(order.createdAt))
        }.mapValues { it.value.sumOf { order -> order.finalAmount } }
        
        return OrderStatistics(
            totalOrders = totalOrders,
            paidOrders = paidOrderCount,
            refundedOrders = refundedOrderCount,
            totalSales = totalAmount,
            totalCost = totalCost,
            totalProfit = totalProfit,
            totalRefund = totalRefund,
            netSales = netSales,
            avgOrderAmount = avgOrderAmount,
            totalDiscount = totalDiscount,
            totalPromotionDiscount = totalPromotionDiscount,
            totalMemberDiscount = totalMemberDiscount,
            totalCouponDiscount = totalCouponDiscount,
            totalPointsDiscount = totalPointsDiscount,
            totalCash = totalCash,
            totalWechat = totalWechat,
            totalAlipay = totalAlipay,
            totalMemberCard = totalMemberCard,
            totalCoupon = totalCoupon,
            memberOrders = memberOrderCount,
            memberSales = memberOrderAmount,
            totalEarnedPoints = totalPointsEarned,
            totalItems = totalItems,
            topProducts = topProducts,
            topCategories = topCategories,
            hourlySales = hourlySales,
            dailySales = dailySales
        )
    }
    
    /**
     * 计算时段销售
     */
    private fun calculateHourlySales(orders: List<Order>): Map<Int, Double> {
        // Only hours that have at least one order become keys. Each hour is read in the device's
        // default time zone and runs from 0 to 23.
        val hourlyData = mutableMapOf<Int, MutableList<Order>>()
        
        orders.forEach { order ->
            val calendar = Calendar.getInstance().apply { timeInMillis = order.createdAt }
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            hourlyData.getOrPut(hour) { mutableListOf() }.add(order)
        }
        
        return hourlyData.mapValues { it.value.sumOf { order -> order.finalAmount } }
    }
    
    /**
     * 获取时段分析数据
     */
    suspend fun getTimeSlotAnalysis(): List<TimeSlotAnalysis> = withContext(Dispatchers.IO) {
        // Looks at every PAID order ever stored, with no date limit, so the shares describe the
        // whole history.
        val orders = repository.getOrders().filter { it.status == OrderStatus.PAID }
        
        val totalAmount = orders.sumOf { it.finalAmount }
        
        // These three-argument entries only carry names and hour bounds; each one is rebuilt below
        // with the figures filled in. The ranges are half-open and together cover hours 0 to 23,
        // so each order falls into exactly one slot. Example: an order at 10:30 belongs to the 10
        // to 14 slot, not the 6 to 10 one.
        listOf(
            TimeSlotAnalysis("早市", 6, 10),
            TimeSlotAnalysis("午市", 10, 14),
            TimeSlotAnalysis("下午茶", 14, 17),
            TimeSlotAnalysis("晚市", 17, 21),
            TimeSlotAnalysis("夜宵", 21, 24),
            TimeSlotAnalysis("凌晨", 0, 6)
        ).map { slot ->
            val slotOrders = orders.filter { order ->
                val calendar = Calendar.getInstance().apply { timeInMillis = order.createdAt }
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                hour in slot.startHour until slot.endHour
            }
            
            val sales = slotOrders.sumOf { it.finalAmount }
            val orderCount = slotOrders.size
            val avgAmount = if (orderCount > 0) sales / orderCount else 0.0
            // The share is taken against all paid sales. With no paid sales, every slot gets 0.0
            // rather than dividing by zero.
            val proportion = if (totalAmount > 0) sales / totalAmount * 100 else 0.0
            
            TimeSlotAnalysis(slot.slotName, slot.startHour, slot.endHour, orderCount, sales, avgAmount, proportion)
        }
    }
    
    /**
     * 获取销售趋势数据
     */
    suspend fun getSalesTrend(days: Int = 7): List<DailySalesData> = withContext(Dispatchers.IO) {
        // The walk starts at the current moment and steps back one calendar day per iteration;
        // Calendar.add rolls correctly across month and year boundaries.
        val calendar = Calendar.getInstance()
        val result = mutableListOf<DailySalesData>()
        
        // Each day calls getStatistics, which reloads the whole repository, so the order list is
        // read once per day requested. A days value of zero or less returns an empty list.
        repeat(days) {
            val date = dateFormat.format(calendar.time)
            val stats = getStatistics(date, date)
            
            // Inserting at index 0 while walking backwards leaves the list oldest first. Example:
            // with days = 3 the result is two days ago, yesterday, today.
            result.add(0, DailySalesData(
                date = date,
                sales = stats.netSales,
                orders = stats.paidOrders,
                profit = stats.totalProfit,
                avgAmount = stats.avgOrderAmount
            ))
            
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        
        result
    }
    
    /**
     * 获取热销商品排行
     */
    suspend fun getTopSellingProducts(
        startDate: String? = null,
        endDate: String? = null,
        limit: Int = 10,
        sortBy: SortBy = SortBy.QUANTITY
    ): List<TopProduct> = withContext(Dispatchers.IO) {
        val allOrders = repository.getOrders().filter { it.status == OrderStatus.PAID }
        
        // The date filter applies only when both bounds are given; if either one is null, all paid
        // orders are ranked.
        val filteredOrders = if (startDate != null && endDate != null) {
            allOrders.filter { order ->
                val orderDate = dateFormat.format(Date(order.createdAt))
                orderDate >= startDate && orderDate <= endDate
            }
        } else {
            allOrders
        }
        
        // 合并商品统计
        val productMap = mutableMapOf<String, TopProduct>()
        
        // Lines for the same productId are merged by adding quantity and subtotal; the name from
        // the first line seen is kept.
        filteredOrders.forEach { order ->
            order.items.forEach { item ->
                val existing = productMap[item.productId]
                if (existing != null) {
                    productMap[item.productId] = existing.copy(
                        quantity = existing.quantity + item.quantity,
                        amount = existing.amount + item.subtotal
                    )
                } else {
                    productMap[item.productId] = TopProduct(
                        productId = item.productId,
                        productName = item.productName,
                        quantity = item.quantity,
                        amount = item.subtotal
                    )
                }
            }
        }
        
        // Both branches keep only the first limit entries. A limit larger than the number of
        // products returns them all, and a negative limit makes take throw
        // IllegalArgumentException.
        when (sortBy) {
            SortBy.QUANTITY -> {
                productMap.values
                    .sortedByDescending { it.quantity }
                    .take(limit)
            }
            SortBy.AMOUNT -> {
                productMap.values
                    .sortedByDescending { it.amount }
                    .take(limit)
            }
        }
    }
    
    /**
     * 获取支付方式分布
     */
    suspend fun getPaymentDistribution(): List<PaymentDistribution> = withContext(Dispatchers.IO) {
        val orders = repository.getOrders().filter { it.status == OrderStatus.PAID }
        // Shares are measured against the orders' summed finalAmount, not the summed payment
        // lines. They add up to 100 only when each order's payments equal its finalAmount.
        val totalAmount = orders.sumOf { it.finalAmount }
        
        val distribution = mutableMapOf<PaymentMethod, Double>()
        orders.forEach { order ->
            order.payments.forEach { payment ->
                distribution[payment.method] = (distribution[payment.method] ?: 0.0) + payment.amount
            }
        }
        
        distribution.map { (method, amount) ->
            PaymentDistribution(
                method = method,
                amount = amount,
                count = orders.count { order ->
                    order.payments.any { it.method == method }
                },
                proportion = if (totalAmount > 0) amount / totalAmount * 100 else 0.0
            )
        }.sortedByDescending { it.amount }
    }
    
    /**
     * 计算退款统计
     */
    suspend fun getRefundStatistics(): RefundStatistics = withContext(Dispatchers.IO) {
        val orders = repository.getOrders().filter { it.status == OrderStatus.REFUNDED }
        
        // Refunded orders without refundInfo still count in refundOrderCount, so they lower
        // avgRefundAmount without adding to the total.
        val refundInfos = orders.mapNotNull { it.refundInfo }
        val totalRefund = refundInfos.sumOf { it.refundAmount }
        val refundOrderCount = orders.size
        
        // The rate is refunded orders over all stored orders of any status, times 100. Example: 2
        // refunded out of 40 gives 5.0.
        val refundRate = if (repository.getOrders().isNotEmpty()) refundOrderCount.toDouble() / repository.getOrders().size * 100 else 0.0
        val avgRefundAmount = if (refundOrderCount > 0) totalRefund / refundOrderCount else 0.0
        
        // 按原因分类
        val refundReasons = refundInfos.groupBy { it.refundReason }
            .mapValues { it.value.sumOf { info -> info.refundAmount } }
            .map { (reason, amount) ->
                RefundReasonItem(
                    reason = reason.ifEmpty { "其他" },
                    amount = amount
                )
            }.sortedByDescending { it.amount }
        
        RefundStatistics(
            refundCount = refundOrderCount,
            totalRefundAmount = totalRefund,
            refundRate = refundRate,
            avgRefundAmount = avgRefundAmount,
            reasonDistribution = refundReasons
        )
    }
    
    /**
     * 导出统计日报
     */
    suspend fun exportDailyReport(date: String): DailyReport {
        // No withContext here, because getStatistics switches to the IO dispatcher itself. The
        // report gets the paid order count as totalOrders and net sales after refunds as
        // totalAmount.
        val stats = getStatistics(date, date)
        
        return DailyReport(
            reportId = "",
            date = date,
            totalOrders = stats.paidOrders,
            totalAmount = stats.netSales,
            totalCost = stats.totalCost,
            totalProfit = stats.totalProfit,
            totalDiscount = stats.totalDiscount,
            totalCash = stats.totalCash,
            totalWechat = stats.totalWechat,
            totalAlipay = stats.totalAlipay,
            totalMemberCard = stats.totalMemberCard,
            totalCoupon = stats.totalCoupon,
            totalRefund = stats.totalRefund,
            topProducts = stats.topProducts
        )
    }
    
    /**
     * 获取会员购买统计
     */
    suspend fun getTopMembers(limit: Int = 10): List<MemberPurchaseStats> = withContext(Dispatchers.IO) {
        val orders = repository.getOrders()
            .filter { it.status == OrderStatus.PAID && it.memberId != null }
        
        // memberId is non-null here because of the filter above. Each member needs one repository
        // lookup.
        orders.groupBy { it.memberId!! }
            .map { (memberId, memberOrders) ->
                val member = repository.getMemberById(memberId)
                MemberPurchaseStats(
                    memberId = memberId,
                    memberName = member?.name ?: memberOrders.first().memberName,
                    memberCard = member?.cardNumber ?: memberOrders.first().memberCard,
                    orderCount = memberOrders.size,
                    totalAmount = memberOrders.sumOf { it.finalAmount },
                    totalPoints = memberOrders.sumOf { it.earnedPoints },
                    lastVisit = memberOrders.maxOf { it.createdAt }
                )
            }
            .sortedByDescending { it.totalAmount }
            .take(limit)
    }
    
    /**
     * One day's point in the sales trend: net sales, paid order count, profit and average order
     * amount.
     */
    data class DailySalesData(
        val date: String,
        val sales: Double,
        val orders: Int,
        val profit: Double,
        val avgAmount: Double
    )
    
    /**
     * One payment method's total, the number of orders using it, and its percentage of paid sales.
     */
    data class PaymentDistribution(
        val method: PaymentMethod,
        val amount: Double,
        val count: Int,
        val proportion: Double
    )
    
    data class RefundReasonItem(
        val reason: String,
        val amount: Double
    )
    
    /**
     * Refund summary: count, total, rate as a percentage of all orders, average per refunded
     * order, and amounts by reason, largest first.
     */
    data class RefundStatistics(
        val refundCount: Int,
        val totalRefundAmount: Double,
        val refundRate: Double,
        val avgRefundAmount: Double,
        val reasonDistribution: List<RefundReasonItem>
    )
    
    /**
     * One member's paid order count, spend, earned points and latest order time, in epoch
     * milliseconds.
     */
    data class MemberPurchaseStats(
        val memberId: String,
        val memberName: String,
        val memberCard: String,
        val orderCount: Int,
        val totalAmount: Double,
        val totalPoints: Int,
        val lastVisit: Long
    )
    
    /**
     * Picks the key getTopSellingProducts sorts by, descending: units sold or summed subtotal.
     */
    enum class SortBy {
        QUANTITY,
        AMOUNT
    }
}
