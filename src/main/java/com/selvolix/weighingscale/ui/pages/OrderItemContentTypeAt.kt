package com.selvolix.weighingscale.ui.pages

/**
 * Adapts an item-based content-type function to take an index, looking the item up first.
 */
class OrderItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
