/*
 * Zero-argument callback that always passes 0 to onCostAlloc.
 */
package com.selvolix.weighingscale.ui.pages

class CostAllocZeroAction(private val onCostAlloc: (Int) -> Unit) : () -> Unit {
    override fun invoke(): Unit = onCostAlloc(0)
}
