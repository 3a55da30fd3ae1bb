/*
 * Adapts a per-product content-type function to the index-based form, reading items at the index
 * and passing that product on.
 */
package com.selvolix.weighingscale.ui.pages

class SampleItemContentType(
    private val contentType: (SampleProductInfo) -> Any?,
    private val items: List<SampleProductInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int) : Any? {
        val it = this.items.get(index)
        return this.contentType.invoke(it)
    }
}
