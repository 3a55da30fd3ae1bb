/*
 * Stores each new batch-number text in the shared batchNo state, unchanged.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

private class BatchNoChanged(
    private val batchNo: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        batchNo.value = it
    }
}
