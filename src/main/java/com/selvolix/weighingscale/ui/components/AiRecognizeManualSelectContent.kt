/*
 * Fills a row with a list icon, a 4dp gap and a label for choosing a product by hand; the RowScope
 * receiver means it can only be composed as row content.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AiRecognizeManualSelectContent() {
    // The null description marks the icon as decorative, because the text beside it already names
    // the action.
    Icon(Icons.Default.List, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("手动选择商品", fontSize = 14.sp)
}
