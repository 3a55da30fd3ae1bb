/*
 * Maps every sample product to null, so all rows share one content type.
 */
package com.selvolix.weighingscale.ui.pages

object NullContentType : (SampleProductInfo) -> Void? {
    override fun invoke(it: SampleProductInfo) : Void? {
        return null
    }
}
