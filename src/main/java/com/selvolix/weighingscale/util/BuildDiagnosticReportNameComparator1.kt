/*
 * Orders files by name with plain String ordering, so uppercase sorts first.
 */
package com.selvolix.weighingscale.util

import java.io.File

class BuildDiagnosticReportNameComparator1<T> : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
