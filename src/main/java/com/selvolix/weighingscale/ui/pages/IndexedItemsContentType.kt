/*
 * Maps a list position to a content type, giving null for every index.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal class IndexedItemsContentType(private val items: List<Product>) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        // An index outside items still throws here.
        val item = items[index]
        return null

    }
}
