/*
 * Sorts AdContent by priority, highest first, because the arguments are swapped: priority 5 comes
 * before 2.
 */
package com.selvolix.weighingscale.data.repository

import com.selvolix.weighingscale.data.model.AdContent

class AdPriorityComparator : Comparator<AdContent> {
    override fun compare(a: AdContent, b: AdContent): Int {
        return compareValues(b.priority, a.priority)
    }
}
