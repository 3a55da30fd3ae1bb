/*
 * Puts TopProduct entries with the larger amount first, since compareValues(b, a) reverses the
 * natural order.
 */
package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.TopProduct
import kotlin.comparisons.compareValues

class TopProductAmountComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as TopProduct).amount, (a as TopProduct).amount)
    }
}
