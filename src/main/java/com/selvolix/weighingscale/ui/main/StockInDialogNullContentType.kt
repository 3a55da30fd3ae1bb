/*
 * Supplies a content-type function that returns null for every item.
 */
package com.selvolix.weighingscale.ui.main

private object StockInDialogNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
