/*
 * Turns a per-product key function into an index-based one by reading items at the index and
 * returning that product's key.
 */
package com.selvolix.weighingscale.ui.pages

class SampleItemKeyFunction(
    private val key: (SampleProductInfo) -> Any,
    private val items: List<SampleProductInfo>
) : (Int) -> Any {
    override fun invoke(index: Int) : Any {
        val it = this.items.get(index)
        return this.key.invoke(it)
    }
}
