/*
 * Maps an index to the key function's result for items[i].
 */
package com.selvolix.weighingscale.ui.components

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
