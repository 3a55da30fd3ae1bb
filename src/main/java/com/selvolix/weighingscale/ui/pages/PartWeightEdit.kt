/*
 * Swaps entry idx for a copy of p carrying the typed weight, then calls onParts.
 */
package com.selvolix.weighingscale.ui.pages

class PartWeightEdit(private val onParts: (List<PartInput>) -> Unit, private val parts: List<PartInput>, private val idx: Int, private val p: PartInput) : (String) -> Unit {
    override fun invoke(v: String) {
        // Only digits and dots survive the filter, so "2kg" gives 2.0, while empty input or
        // "1.2.3" fails to parse and gives 0.0.
        val d = v.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
        val l = parts.toMutableList(); l[idx] = p.copy(weight = d); onParts(l)
    }
}
