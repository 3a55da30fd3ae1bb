/*
 * Puts TopProduct entries with the larger quantity first, for example 10 before 4, by comparing b
 * to a.
 */
package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.TopProduct
import kotlin.comparisons.compareValues

class TopProductQuantityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as TopProduct).quantity, (a as TopProduct).quantity)
    }
}
