/*
 * Emits an add icon, a fixed gap and a fixed label as three sibling composables, so a calling Row
 * lays them out left to right; the invoke operator lets callers write
 * AddProductButtonContent(scope).
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AddProductButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        // Row adds no spacing by default, so this 8 dp gap is what separates the 20 dp icon from
        // the text.
        Spacer(modifier = Modifier.width(8.dp))
        Text("新增商品", fontSize = 16.sp)
    }
}
