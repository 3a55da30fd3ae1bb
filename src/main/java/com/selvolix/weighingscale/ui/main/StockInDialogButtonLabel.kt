/*
 * Renders the stock-in button's text, picking one of two labels from the shared loading flag on
 * each recomposition.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.StockInDialogButtonLabel(loading: MutableState<Boolean>) {
    Text(text = if (loading.value) "入库中..." else "确认入库")
}
