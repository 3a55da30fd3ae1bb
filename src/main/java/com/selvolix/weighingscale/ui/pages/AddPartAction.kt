/*
 * Appends a blank, zero-weight part, priced from the source product or 0.0 when absent, via
 * onParts.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

class AddPartAction(private val onParts: (List<PartInput>) -> Unit, private val parts: List<PartInput>, private val src: Product?) : () -> Unit {
    override fun invoke() {
        onParts(parts + PartInput("", 0.0, src?.price ?: 0.0))
    }
}
