/*
 * Orders files by name alone; case-sensitive, so "B.txt" precedes "a.txt".
 */
package com.selvolix.weighingscale.util

import java.io.File

class BuildDiagnosticReportNameComparator2<T> : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
