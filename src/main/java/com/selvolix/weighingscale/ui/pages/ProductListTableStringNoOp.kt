/*
 * String callback with an empty body, so running it has no effect.
 */
package com.selvolix.weighingscale.ui.pages

internal object ProductListTableStringNoOp : Function1<String, Unit> {

    override operator fun invoke(it: String) {
    }
}
