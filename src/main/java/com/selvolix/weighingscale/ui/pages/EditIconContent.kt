/*
 * Shows the material edit icon with a null content description, so screen readers skip it
 * entirely.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object EditIconContent {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Edit, contentDescription = null)
    }
}
