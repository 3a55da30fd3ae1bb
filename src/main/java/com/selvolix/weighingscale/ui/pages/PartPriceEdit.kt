/*
 * Swaps entry idx for a copy of p carrying the typed price, then calls onParts.
 */
package com.selvolix.weighingscale.ui.pages

class PartPriceEdit(private val onParts: (List<PartInput>) -> Unit, private val parts: List<PartInput>, private val idx: Int, private val p: PartInput) : (String) -> Unit {
    override fun invoke(v: String) {
        // Characters other than digits and dots are dropped, so "12a.5" gives 12.5, and unparsable
        // text such as "1.2.3" gives 0.0.
        val d = v.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
        val l = parts.toMutableList(); l[idx] = p.copy(price = d); onParts(l)
    }
}
