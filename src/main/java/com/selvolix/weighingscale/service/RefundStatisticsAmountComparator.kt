/*
 * Sorts RefundReasonItem values by amount, largest first, because b is compared before a.
 */
package com.selvolix.weighingscale.service

import kotlin.comparisons.compareValues

class RefundStatisticsAmountComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as OrderStatisticsService.RefundReasonItem).amount, (a as OrderStatisticsService.RefundReasonItem).amount)
    }
}
