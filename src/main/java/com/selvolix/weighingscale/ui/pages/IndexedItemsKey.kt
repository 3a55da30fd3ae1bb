/*
 * Turns a key function taking index and product into one taking only the index, looking up the
 * product in items.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal class IndexedItemsKey(private val key: (Int, Product) -> Any, private val items: List<Product>) : Function1<Int, Any> {

    override operator fun invoke(index: Int) = key(index, items[index])
}
