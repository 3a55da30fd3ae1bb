/*
 * Zero-argument callback that always passes 1 to onCostAlloc.
 */
package com.selvolix.weighingscale.ui.pages

class CostAllocOneAction(private val onCostAlloc: (Int) -> Unit) : () -> Unit {
    override fun invoke(): Unit = onCostAlloc(1)
}
