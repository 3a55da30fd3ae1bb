/*
 * Fills a dropdown with Edit and Delete entries, separated by a divider. Each entry hides the menu
 * by clearing the caller's showMenu state, then runs its own callback.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CategoryMenu(
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The menu is closed before onEdit runs, so it is already hidden whatever onEdit does
        // next.
        val onEditClick = remember(onEdit) { { showMenu.value = false; onEdit() } }
        DropdownMenuItem({ Text("Edit") }, onEditClick, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) })
        HorizontalDivider()
        // Delete keeps the same close-then-call order and passes nothing, so the caller's onDelete
        // decides what is removed.
        val onDeleteClick = remember(onDelete) { { showMenu.value = false; onDelete() } }
        DropdownMenuItem({ Text("Delete") }, onDeleteClick, leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
    }
}
