/*
 * Click handler that reports mode 1 through onModeChange when invoked.
 */
package com.selvolix.weighingscale.ui.pages

internal class Step2ModeOne(
    private val onModeChange: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() { onModeChange(1) }
}
