package com.selvolix.weighingscale.ui.pages

import kotlin.comparisons.compareValues

// Orders map entries by the second component of their pair value, largest first.
class EntrySecondDescendingComparator<T> : Comparator<Map.Entry<T, Pair<*, Double>>> {
    override fun compare(
        left: Map.Entry<T, Pair<*, Double>>,
        right: Map.Entry<T, Pair<*, Double>>
    ): Int {
        // Arguments are swapped so the largest comes first; compareValues ranks NaN largest, so it
        // sorts first.
        return compareValues(right.value.second, left.value.second)
    }
}
