/*
 * Draws two tabs, receipt templates at index 0 and label templates at index 1, over one shared
 * MutableIntState. A tab shows as selected when the state equals its index, and clicking it writes
 * that index back.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class TemplateTabs(
    private val selectedTab: MutableIntState,
) {
    @Composable
    fun Content() {
        // Each click handler is remembered without keys, so it keeps the state object from the
        // first composition.
        Tab(
            selected = selectedTab.intValue == 0,
            onClick = remember { SelectFirstTab(selectedTab) },
            text = { Text("Receipt Templates") },
            icon = { Icon(Icons.Default.Receipt, contentDescription = null) }
        )
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = remember { SelectSecondTab(selectedTab) },
            text = { Text("Label Templates") },
            icon = { Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null) }
        )
    }
}
