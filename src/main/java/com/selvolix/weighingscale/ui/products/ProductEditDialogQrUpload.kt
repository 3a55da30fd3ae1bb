/*
 * Wraps startQrUpload as a no-argument callback. It captures the coroutine scope and the context.
 * It also captures the dialog's QR states (visibility flag, bitmap, error and status text) and the
 * image URL state, and passes them all on each call. The retry helper below builds a fresh
 * instance from the same states. Retrying therefore runs exactly the same upload path as the first
 * attempt, against shared state.
 */
package com.selvolix.weighingscale.ui.products

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProductEditDialogQrUpload(
    private val scope: CoroutineScope,
    private val showQrUpload: MutableState<Boolean>,
    private val qrBitmap: MutableState<Bitmap?>,
    private val qrError: MutableState<String>,
    private val qrStatus: MutableState<String>,
    private val qrContext: Context,
    private val imageUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        startQrUpload(
            scope,
            showQrUpload,
            qrBitmap,
            qrError,
            qrStatus,
            qrContext,
            imageUrl
        )
    }
}

/** 「重新生成」：用同一组状态重新发起扫码上传 */
internal fun productEditDialogQrRetryAction(
    qrScope: CoroutineScope,
    showQrUpload: MutableState<Boolean>,
    qrBitmap: MutableState<Bitmap?>,
    qrError: MutableState<String>,
    qrStatus: MutableState<String>,
    qrContext: Context,
    imageUrl: MutableState<String>,
): () -> Unit = ProductEditDialogQrUpload(qrScope, showQrUpload, qrBitmap, qrError, qrStatus, qrContext, imageUrl)
