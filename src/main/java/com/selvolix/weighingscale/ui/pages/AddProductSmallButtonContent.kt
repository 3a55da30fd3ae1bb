/*
 * Emits the same icon, spacer and label sequence as AddProductButtonContent, scaled down to an 18
 * dp icon, a 6 dp gap and 15 sp text.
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

internal object AddProductSmallButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The content description is null, so screen readers skip the icon and announce only the
        // label beside it.
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("新增商品", fontSize = 15.sp)
    }
}
