/*
 * Click handler that reports mode 0 through onModeChange when invoked.
 */
package com.selvolix.weighingscale.ui.pages

internal class Step2ModeZero(
    private val onModeChange: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() { onModeChange(0) }
}
