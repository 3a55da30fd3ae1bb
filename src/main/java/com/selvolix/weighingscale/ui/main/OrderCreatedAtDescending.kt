/*
 * Comparator that puts orders with the largest createdAt first.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Order

import java.util.Comparator

import kotlin.comparisons.compareValues

/** 按 createdAt 降序比较订单 */
internal class OrderCreatedAtDescending : Comparator<Order> {
    /**
     * Swapping the arguments reverses natural order; compareValues ranks null lowest, so null
     * createdAt values would sort last.
     */
    override fun compare(first: Order, second: Order): Int = compareValues(second.createdAt, first.createdAt)
}
