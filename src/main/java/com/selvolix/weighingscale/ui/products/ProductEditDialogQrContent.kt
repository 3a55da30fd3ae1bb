/*
 * Shows the panel where a QR code is scanned to upload a product image, drawing everything from
 * state holders that the caller owns and shares with it. The QR bitmap, error text and status text
 * decide what appears. A retry button hands the same holders, plus the scope and context, to
 * productEditDialogQrRetryAction. Close only clears showQrUpload.
 */
package com.selvolix.weighingscale.ui.products

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import kotlinx.coroutines.CoroutineScope

/**
 * Every argument except scope and context is a MutableState read here, so when the caller or the
 * retry action writes to one, this panel recomposes with the new value.
 */
@Composable
internal fun QrUploadContent(
    qrBitmap: MutableState<Bitmap?>,
    qrError: MutableState<String>,
    qrStatus: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    showQrUpload: MutableState<Boolean>,
    imageUrl: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("手机微信扫码上传商品图", fontSize = 17.sp)
        Spacer(Modifier.height(6.dp))
        Text("用手机微信「扫一扫」扫下方二维码，拍照或选图后会自动填入商品图", fontSize = 12.sp, color = PosColor.ink600)
        Spacer(Modifier.height(14.dp))
        Box(
            modifier = Modifier
                .size(240.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(PosColor.bg50),
            contentAlignment = Alignment.Center
        ) {
            // While qrBitmap is null a 32dp spinner sits in the 240dp box. Once a bitmap is set,
            // it fills the box, clipped to the rounded corners.
            qrBitmap.value?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "上传二维码",
                    modifier = Modifier.fillMaxSize()
                )
            } ?: CircularProgressIndicator(modifier = Modifier.size(32.dp))
        }
        Spacer(Modifier.height(12.dp))
        // A non-blank error is shown in place of the status, even when both are set. If both are
        // blank, only the two spacers take up room here.
        if (qrError.value.isNotBlank()) {
            Text(qrError.value, fontSize = 13.sp, color = PosColor.dangerDark)
        } else if (qrStatus.value.isNotBlank()) {
            Text(qrStatus.value, fontSize = 13.sp, color = PosColor.brand)
        }
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The retry button appears only with an error. With both buttons weighted 1f they
            // split the row evenly; without an error, close fills the whole width.
            if (qrError.value.isNotBlank()) {
                Button(
                    onClick = productEditDialogQrRetryAction(
                        qrScope = scope,
                        showQrUpload = showQrUpload,
                        qrBitmap = qrBitmap,
                        qrError = qrError,
                        qrStatus = qrStatus,
                        qrContext = context,
                        imageUrl = imageUrl
                    ),
                    modifier = Modifier.weight(1f)
                ) { Text("重新生成") }
            }
            // Closing leaves qrBitmap, qrError, qrStatus and imageUrl as they are.
            OutlinedButton(
                onClick = { showQrUpload.value = false },
                modifier = Modifier.weight(1f)
            ) { Text("关闭") }
        }
    }
}
