/*
 * Binds one product to a print-label callback, giving a no-argument action that passes that
 * product on.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

internal class PrintLabelAction(private val onPrintLabel: (Product) -> Unit, private val product: Product) : Function0<Unit> {

    override operator fun invoke() {
        onPrintLabel(product)
    }
}
