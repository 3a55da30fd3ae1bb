/*
 * No-argument action that does nothing each time it is run.
 */
package com.selvolix.weighingscale.ui.pages

internal object ProductListTableAction13 : Function0<Unit> {

    override operator fun invoke() {
    }
}
