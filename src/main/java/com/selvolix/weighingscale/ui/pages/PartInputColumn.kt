/*
 * Draws one editable row of a parts list: a name field with a delete button, above side-by-side
 * weight and price fields. The row receives the whole list, its own index and its own entry. It
 * passes these, with onParts, into the edit and remove handlers, so each handler works on the list
 * as it stood at the last composition. The weight and price fields keep their own typed text next
 * to the stored number, and shownText picks which of the two to display. Every field also passes
 * onFieldFocus to pauseScanner.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only constructor values, and every handler below is built from them, so they must describe
 * the list as it is currently shown.
 */
class PartInputColumn(
    private val input: PartInput,
    private val onParts: (List<PartInput>) -> Unit,
    private val parts: List<PartInput>,
    private val index: Int,
    private val onFieldFocus: (Boolean) -> Unit
) {
    /**
     * Called within a caller's Column scope; the Row and Column inside it set the layout.
     */
    @Composable
    fun ColumnScope.Content() {
        val input = input
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = input.name,
                    onValueChange = remember(onParts, parts, index, input) {
                        PartLabelEdit(onParts, parts, index, input)
                    },
                    modifier = Modifier.weight(1f).pauseScanner(onFieldFocus),
                    label = {
                        Text(
                            text = "Part",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    },
                    singleLine = true
                )
                IconButton(
                    onClick = remember(onParts, parts, index) {
                        RemovePartAction(onParts, parts, index)
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Remove input"
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Not keyed, so the typed text survives recompositions of this row. shownText
                // keeps it while it parses to input.weight. For example, typed "1." gives 1.0, and
                // with a weight of 1.0 the field still shows "1.". If the weight becomes 2.5
                // elsewhere, the field shows "2.500" instead.
                val weightText = remember { mutableStateOf("") }
                val weightEdit = remember(onParts, parts, index, input) { PartWeightEdit(onParts, parts, index, input) }
                OutlinedTextField(
                    value = shownText(weightText.value, input.weight, "%.3f"),
                    onValueChange = { weightText.value = it; weightEdit(it) },
                    modifier = Modifier.weight(1f).pauseScanner(onFieldFocus),
                    label = {
                        Text(
                            text = "Weight",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                // Same pattern as weight, but with two decimals. Typed "" parses to 0.0, so a
                // price of 3.5 shows "3.50" and a price of 0 shows blank.
                val priceText = remember { mutableStateOf("") }
                val priceEdit = remember(onParts, parts, index, input) { PartPriceEdit(onParts, parts, index, input) }
                OutlinedTextField(
                    value = shownText(priceText.value, input.price, "%.2f"),
                    onValueChange = { priceText.value = it; priceEdit(it) },
                    modifier = Modifier.weight(1f).pauseScanner(onFieldFocus),
                    label = {
                        Text(
                            text = "Price",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }

        }
    }
}

/**
 * The text as typed while it still reads as the part's value (so "1.", "0" or a shortened "1.00"
 * stay while editing); otherwise the value itself, formatted, or blank for 0.
 */
private fun shownText(typed: String, value: Double, format: String) =
    if ((typed.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0) == value) typed
    else if (value > 0.0) format.format(value) else ""
