/*
 * Turns an index into a content type by applying the per-item function to items[i].
 */
package com.selvolix.weighingscale.ui.components

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
