/*
 * Turns a content-type function that works on items into one that works on indices, by reading the
 * list at each index.
 */
package com.selvolix.weighingscale.ui.main

private class StockInDialogItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val value = items[index]
        return contentType(value)
    }
}
