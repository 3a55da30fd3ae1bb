/*
 * Builds one sales summary per day for the last `days` days, ending today, in oldest-first order.
 * For each day it takes the local window from midnight to 23:59:59.999. It keeps only PAID orders
 * created inside that window. It then sums revenue and profit, counts the orders and works out the
 * average order value.
 */
package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.OrderStatus
import java.util.Calendar
import java.util.Date

// 获取销售趋势
suspend fun OrderStatisticsService.loadSalesTrend(days: Int): List<OrderStatisticsService.DailySalesData> {
    val calendar = Calendar.getInstance()
    val result = mutableListOf<OrderStatisticsService.DailySalesData>()
    
    for (i in 0 until days) {
        // The calendar is reset to now on each pass, so day i is i days back; for example, i = 0
        // is today.
        calendar.time = Date()
        calendar.add(Calendar.DAY_OF_YEAR, -i)
        val date = dateFormat.format(calendar.time)

        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startTime = calendar.timeInMillis

        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val endTime = calendar.timeInMillis

        val orders = repository.getOrders()
            .filter { it.createdAt >= startTime && it.createdAt <= endTime && it.status == OrderStatus.PAID }

        val totalRevenue = orders.sumOf { it.finalAmount }
        val totalOrders = orders.size
        val totalProfit = orders.sumOf { it.finalAmount - it.totalCost }
        // A day with no paid orders reports an average of 0.0 rather than dividing by zero.
        val averageOrderValue = if (totalOrders > 0) totalRevenue / totalOrders else 0.0

        result.add(
            OrderStatisticsService.DailySalesData(
                date = date,
                sales = totalRevenue,
                orders = totalOrders,
                profit = totalProfit,
                avgAmount = averageOrderValue
            )
        )
    }

    // The list was built newest first, so reversing it puts the oldest day first; if days is 0 or
    // less, the list is empty.
    return result.reversed()
}
