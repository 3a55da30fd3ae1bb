/*
 * Replaces entry idx with p renamed to the typed text and hands the new list to onParts.
 */
package com.selvolix.weighingscale.ui.pages

class PartLabelEdit(private val onParts: (List<PartInput>) -> Unit, private val parts: List<PartInput>, private val idx: Int, private val p: PartInput) : (String) -> Unit {
    override fun invoke(v: String) {
        val l = parts.toMutableList(); l[idx] = p.copy(name = v); onParts(l)
    }
}
