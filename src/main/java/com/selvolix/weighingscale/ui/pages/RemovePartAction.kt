/*
 * Drops entry idx from a copy of parts and hands the shortened list to onParts.
 */
package com.selvolix.weighingscale.ui.pages

class RemovePartAction(private val onParts: (List<PartInput>) -> Unit, private val parts: List<PartInput>, private val idx: Int) : () -> Unit {
    override fun invoke() {
        val l = parts.toMutableList(); l.removeAt(idx); onParts(l)
    }
}
