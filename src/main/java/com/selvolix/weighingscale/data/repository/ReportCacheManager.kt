/*
 * Builds daily and hourly sales aggregates from one pass over a list of orders, skipping cancelled
 * ones, and keeps them as in-memory snapshots. getDaily and getHourly call the synchronized
 * precompute to rebuild when isFresh fails or the list size differs from the size at the last
 * build, then return the current snapshot. The cache counts as fresh for 5 minutes if the cached
 * days include today's date, and for 1 hour otherwise. clear resets the timestamp and the count,
 * so the next read rebuilds.
 */
package com.selvolix.weighingscale.data.repository

import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * 报表预聚合缓存 —— 双粒度（日级 + 时级）。
 *
 * 设计：
 *   • 单次全量扫描订单，同时产出日级 + 时级聚合结果，缓存到内存
 *   • TTL：历史 1h，当天 5min。订单数量变化时自动失效重建
 */
object ReportCacheManager {

    private val TTL_TODAY_MS = 300_000L      // 5min
    private val TTL_HISTORY_MS = 3_600_000L  // 1h

    // ── 日级聚合结果 ──────────────────────────────────────────
    data class DailyStat(
        val date: String,            // "yyyy-MM-dd"
        val salesAmount: Double,     // 含退款原金额
        val netSales: Double,        // 扣除退款后
        val costAmount: Double,
        val profit: Double,
        val orderCount: Int,
        val refundAmount: Double,
        val noItemCount: Int = 0,        // 无商品订单数
        val noItemAmount: Double = 0.0,  // 无商品订单金额
    ) {
        val avgTicket: Double get() = if (orderCount > 0) netSales / orderCount else 0.0
        /**
         * The rate is taken against gross salesAmount, which still includes refunded orders, not
         * against netSales; for example, a profit of 20 on sales of 200 gives 10.0.
         */
        val profitRate: Double get() = if (salesAmount > 0) profit / salesAmount * 100 else 0.0
    }

    // ── 时级聚合结果 ──────────────────────────────────────────
    data class HourlyStat(
        val date: String,            // "yyyy-MM-dd"
        val hour: Int,               // 0-23
        val salesAmount: Double,
        val profit: Double,
        val orderCount: Int,
    ) {
        val avgTicket: Double get() = if (orderCount > 0) salesAmount / orderCount else 0.0
    }

    /**
     * SimpleDateFormat is not thread-safe. precompute runs under the object lock, and isFresh
     * formats inside synchronized(this), so every use of this formatter holds the same monitor.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    @Volatile private var lastComputeAt = 0L
    /**
     * -1 never equals a list size, so the first getDaily or getHourly call always rebuilds.
     */
    @Volatile private var lastOrderCount = -1

    // 日级缓存：有序列表
    @Volatile private var daily: List<DailyStat> = emptyList()
    // 时级缓存：date → List<HourlyStat>（0-23, 零填充）
    @Volatile private var hourly: ConcurrentHashMap<String, List<HourlyStat>> = ConcurrentHashMap()

    private fun valid(o: Order) = o.status != OrderStatus.CANCELLED

    /**
     * Items whose unit cost or total cost is not positive add to sales but contribute zero profit.
     * Otherwise profit is subtotal minus totalCost, for example 30.0 - 18.0 = 12.0.
     */
    private fun itemProfit(subtotal: Double, cost: Double, totalCost: Double): Double =
        if (cost <= 0 || totalCost <= 0) 0.0 else subtotal - totalCost

    /**
     * 单次遍历 orders，同时产出日级 + 时级聚合结果。
     * 
     * 日级：按天累加（销售额/净销售额/成本/利润等）
     * 时级：按天+小时累加（只累加 salesAmount/profit/orderCount）
     */
    @Synchronized
    fun precompute(orders: List<Order>) {
        val valid = orders.filter { valid(it) }

        // 日级累加器
        class DayAcc {
            var sales = 0.0; var net = 0.0; var cost = 0.0; var profit = 0.0
            var count = 0; var refund = 0.0; var noItem = 0; var noItemAmt = 0.0
        }
        // 一次遍历，同时累加日级 + 时级
        val dayMap = mutableMapOf<String, DayAcc>()          // date → DayAcc
        val hourMap = mutableMapOf<String, MutableMap<Int, HourlyStat>>()  // date → hour → Stat

        for (o in valid) {
            val d = dayFmt.format(Date(o.createdAt))
            // Refunded orders still count toward sales. Their refund is refundInfo's amount, or
            // the whole finalAmount when there is no refund info, and it is subtracted only from
            // net.
            val refundAmt = if (o.status == OrderStatus.REFUNDED)
                (o.refundInfo?.refundAmount ?: o.finalAmount) else 0.0

            // 单订单快速算销售额和利润
            var sa = 0.0; var cAmt = 0.0; var profitOrder = 0.0
            for (item in o.items) {
                val itemSales = item.subtotal
                val itemCost = item.totalCost
                val itemProfit = itemProfit(itemSales, item.cost, itemCost)
                sa += itemSales; cAmt += itemCost; profitOrder += itemProfit
            }
            val noItem = o.items.isEmpty()
            // An order with no items adds its finalAmount to sales with zero cost and profit, and
            // is also tallied in the noItem counters.
            if (noItem) { sa += o.finalAmount }

            // ── 更新日级 ──
            dayMap.getOrPut(d) { DayAcc() }.apply {
                sales += sa; net += o.finalAmount - refundAmt; cost += cAmt; profit += profitOrder
                count++; refund += refundAmt
                if (noItem) { this.noItem++; noItemAmt += o.finalAmount }
            }

            // ── 更新时级 ──
            val cal = Calendar.getInstance().apply { timeInMillis = o.createdAt }
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val dayHours = hourMap.getOrPut(d) { mutableMapOf() }
            val cur = dayHours[hour]
            // HourlyStat is immutable, so each order replaces its hour slot with a new copy that
            // adds the order's sales, profit and count.
            dayHours[hour] = HourlyStat(
                d, hour,
                (cur?.salesAmount ?: 0.0) + sa,
                (cur?.profit ?: 0.0) + profitOrder,
                (cur?.orderCount ?: 0) + 1
            )
        }

        // 转日级数据类
        daily = dayMap.map { (date, a) ->
            DailyStat(date, a.sales, a.net, a.cost, a.profit,
                a.count, a.refund, a.noItem, a.noItemAmt)
        }.sortedBy { it.date }

        // 转时级：每天补齐 24 小时（零填充）
        val hc = ConcurrentHashMap<String, List<HourlyStat>>()
        for ((d, hours) in hourMap) {
            // Hours with no orders get zero entries, so each cached day holds exactly 24 stats and
            // list index equals hour.
            val list = List(24) { h -> hours[h] ?: HourlyStat(d, h, 0.0, 0.0, 0) }
            hc[d] = list
        }
        // Whole references are swapped rather than mutated, so readers outside the lock see either
        // the old snapshot or the new one.
        hourly = hc

        lastComputeAt = System.currentTimeMillis()
        // This records the size of the full list, cancelled orders included, because callers
        // compare against the size of the list they pass in.
        lastOrderCount = orders.size
    }

    /** 检查缓存是否新鲜 */
    fun isFresh(): Boolean {
        if (lastComputeAt == 0L) return false
        val age = System.currentTimeMillis() - lastComputeAt
        val today = synchronized(this) { dayFmt.format(Date()) }
        // The today check reads the cached days. If no order was cached for today, the 1-hour TTL
        // applies.
        val ttl = if (daily.any { it.date == today }) TTL_TODAY_MS else TTL_HISTORY_MS
        return age < ttl
    }

    /**
     * 获取按日聚合数据。缓存过期或订单数量变化时自动重建。
     */
    fun getDaily(orders: List<Order>): List<DailyStat> {
        // Only the count is compared, so a change that keeps the size the same, such as a status
        // change, shows up only after the TTL expires.
        if (!isFresh() || lastOrderCount != orders.size) {
            precompute(orders)
        }
        return daily
    }

    /**
     * 获取指定日期的时级聚合（0-23 时）。
     * 缓存过期或订单数量变化时自动重建。
     */
    fun getHourly(orders: List<Order>, date: String): List<HourlyStat> {
        if (!isFresh() || lastOrderCount != orders.size) {
            precompute(orders)
        }
        // An uncached date gets a fresh list of 24 zero stats, which is not stored in the cache.
        return hourly[date] ?: List(24) { h -> HourlyStat(date, h, 0.0, 0.0, 0) }
    }

    /** 清除缓存 */
    fun clear() {
        lastComputeAt = 0L
        daily = emptyList()
        hourly = ConcurrentHashMap()
        lastOrderCount = -1
    }
}
