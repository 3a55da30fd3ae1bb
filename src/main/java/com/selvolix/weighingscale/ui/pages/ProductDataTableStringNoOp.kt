/*
 * String callback that takes any text and has no effect.
 */
package com.selvolix.weighingscale.ui.pages

internal object ProductDataTableStringNoOp : Function1<String, Unit> {

    override operator fun invoke(it: String) {
    }
}
