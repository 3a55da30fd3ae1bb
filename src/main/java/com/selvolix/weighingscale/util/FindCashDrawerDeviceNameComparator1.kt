/*
 * Sorts files by name using String compareTo, so ordering is case-sensitive.
 */
package com.selvolix.weighingscale.util

import java.io.File

class FindCashDrawerDeviceNameComparator1<T> : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
