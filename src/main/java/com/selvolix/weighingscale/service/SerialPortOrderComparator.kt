package com.selvolix.weighingscale.service

// Sorts ttyS4 and ttyS6 ports ahead of all other serial ports.
class SerialPortOrderComparator<T> : Comparator<String> {
    /**
     * Ranks are only 0 or 1; a stable sort keeps same-rank paths in input order.
     */
    override fun compare(path1: String, path2: String): Int {
        val p1 = if (path1.endsWith("ttyS4") || path1.endsWith("ttyS6")) 0 else 1
        val p2 = if (path2.endsWith("ttyS4") || path2.endsWith("ttyS6")) 0 else 1
        return p1.compareTo(p2)
    }
}
