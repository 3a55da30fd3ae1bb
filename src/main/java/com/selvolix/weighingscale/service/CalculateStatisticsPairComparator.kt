/*
 * Sorts map entries whose values are Pair<Int, Double> by the Double, largest first, by comparing
 * o2 before o1.
 */
package com.selvolix.weighingscale.service

import kotlin.comparisons.compareValues

class CalculateStatisticsPairComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as Map.Entry<String, Pair<Int, Double>>).value.second, (o1 as Map.Entry<String, Pair<Int, Double>>).value.second)
    }
}
