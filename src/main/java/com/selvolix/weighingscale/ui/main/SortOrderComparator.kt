/*
 * Orders product categories ascending by sortOrder using compareValues, so a smaller sortOrder
 * sorts earlier.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.ProductCategory

internal class SortOrderComparator : Comparator<ProductCategory> {

    override fun compare(o1: ProductCategory, o2: ProductCategory): Int {
        return compareValues(o1.sortOrder, o2.sortOrder)
    }
}
