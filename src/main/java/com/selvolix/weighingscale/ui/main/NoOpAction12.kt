/*
 * A private singleton action whose invoke method is empty and has no effect.
 */
package com.selvolix.weighingscale.ui.main

private object NoOpAction12 : () -> Unit {
    override fun invoke() {
    }
}
