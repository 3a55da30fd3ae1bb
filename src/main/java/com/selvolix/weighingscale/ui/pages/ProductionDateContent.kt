/*
 * Shows a production date string as small text inside a row.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ProductionDateContent(
    private val productionDate: String
) {
    @Composable
    fun RowScope.Content() {
        // The string is shown as given, without formatting.
        Text(text = productionDate, fontSize = 12.sp)
    }
}
