/*
 * Emits a restore-from-trash icon, a 4 dp gap and a fixed 12 sp label as siblings, so an enclosing
 * Row places them on one line.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object RecycleBinButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The null content description leaves the label as the only text that accessibility
        // services read.
        Icon(
            Icons.Default.RestoreFromTrash,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        // Without this spacer the icon and label would touch, since Row applies no spacing of its
        // own.
        Spacer(modifier = Modifier.width(4.dp))
        Text("回收站", fontSize = 12.sp)
    }
}
