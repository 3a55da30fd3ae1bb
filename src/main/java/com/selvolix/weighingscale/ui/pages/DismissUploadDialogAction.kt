/*
 * A no-argument callback that only hides the upload dialog by setting its flag to false.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class DismissUploadDialogAction(
    private val showUploadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUploadDialog.value = false
    }
}
