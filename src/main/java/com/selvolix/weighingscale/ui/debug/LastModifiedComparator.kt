/*
 * Orders files newest first by last-modified time.
 */
package com.selvolix.weighingscale.ui.debug

import java.io.File
import kotlin.comparisons.compareValues

/** 按修改时间降序 */
class LastModifiedComparator : Comparator<File> {
    /**
     * Passing o2 before o1 reverses the natural order, so the result is descending.
     */
    override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
}
