/*
 * Grouping of Int values keyed by each value itself, so eachCount on [13, 13, 18] gives {13=2,
 * 18=1}.
 */
package com.selvolix.weighingscale.ui.main

import kotlin.collections.Grouping

/** 以元素自身为键的 Grouping */
class ExpectedBarcodeLenGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()
    override fun keyOf(element: Int): Int = element
}
