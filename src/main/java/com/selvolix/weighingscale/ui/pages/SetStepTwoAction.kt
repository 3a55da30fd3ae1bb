/*
 * Callable that moves the multi-step page to step 2.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableIntState

internal class SetStepTwoAction(
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        writeStep(step, 2)
    }
}
