/*
 * Returns the flow to step 1 by setting the shared step counter.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState

private class ResetStep(
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        step.intValue = 1
    }
}
