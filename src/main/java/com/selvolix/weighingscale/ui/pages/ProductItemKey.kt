/*
 * Keys a product by its id, or by barcode and index when the id is blank, e.g. "8801_3".
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal object ProductItemKey : Function2<Int, Product, Any> {

    override operator fun invoke(index: Int, item: Product) = item.id.ifBlank { item.barcode + "_" + index }
}
