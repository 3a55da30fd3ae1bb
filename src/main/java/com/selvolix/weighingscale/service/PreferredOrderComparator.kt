/*
 * Orders strings by which entry in a preferred list they match first, where a match means either
 * string is a prefix of the other.
 */
package com.selvolix.weighingscale.service

class PreferredOrderComparator<T>(private val preferred: List<String>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Every element is cast to String. An unmatched value ranks preferred.size + 1, so with
        // ["zh","en"], "zh-CN" ranks 0 and "fr" ranks 3.
        val na = (a as String).let { n ->
            preferred.withIndex().indexOfFirst { (_, p) ->
                n.startsWith(p) || p.startsWith(n)
            }.takeIf { it >= 0 } ?: (preferred.size + 1)
        }
        val nb = (b as String).let { n ->
            preferred.withIndex().indexOfFirst { (_, p) ->
                n.startsWith(p) || p.startsWith(n)
            }.takeIf { it >= 0 } ?: (preferred.size + 1)
        }
        return na.compareTo(nb)
    }
}
