/*
 * Callback that hides the QR upload view by setting its shared visibility flag to false.
 */
package com.selvolix.weighingscale.ui.products

import androidx.compose.runtime.MutableState

internal class ProductEditDialogCloseQrUpload(
    private val showQrUpload: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showQrUpload.value = false
    }
}
