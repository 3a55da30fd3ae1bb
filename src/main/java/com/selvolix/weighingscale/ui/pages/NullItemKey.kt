/*
 * A function that ignores its argument and always returns null for any item.
 */
package com.selvolix.weighingscale.ui.pages

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
