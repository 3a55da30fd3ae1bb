/*
 * Does the same index-to-item adaptation for keys; an index outside the list throws in the lookup.
 */
package com.selvolix.weighingscale.ui.main

private class StockInDialogItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val value = items[index]
        return key(value)
    }
}
