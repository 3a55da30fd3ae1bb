/*
 * Ranks MemberPurchaseStats by totalAmount, highest first, by comparing b's value against a's.
 */
package com.selvolix.weighingscale.service

import kotlin.comparisons.compareValues

class TopMembersTotalAmountComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as OrderStatisticsService.MemberPurchaseStats).totalAmount, (a as OrderStatisticsService.MemberPurchaseStats).totalAmount)
    }
}
