/*
 * Lays out one row inside a lazy list item with a back button that calls onBack and a generate
 * button that calls onGen. The generate button's label shows the preview count.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun LazyItemScope.Step2SetSplitButtonRow(
    onBack: () -> Unit,
    onGen: () -> Unit,
    preview: List<SplitPiece>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Weights 1 and 2 give the back button one third of the width left after the 12 dp gap,
        // and the generate button two thirds.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.weight(1f)
        ) { SplitLabelPageLambda26(this) }

        // Generating is disabled while the preview has no pieces, so onGen is never called with an
        // empty list.
        Button(
            onClick = onGen,
            modifier = Modifier.weight(2f),
            enabled = preview.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = PosColor.successDark)
        ) { Step2SetSplitButtonLabel(preview) }
    }
}
