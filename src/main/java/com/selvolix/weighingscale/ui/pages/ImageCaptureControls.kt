/*
 * Draws the photo input buttons and the AI recognize button, with their enabled flags derived from
 * the current weight reading. The selection, bitmap and recognizing flags are fixed when the
 * object is constructed. Only the WeightUiState arrives per call, so the flags are recomputed each
 * time invoke receives a new reading. Taking or picking a photo requires an empty, stable scale
 * and no selected candidate. Recognizing requires a captured bitmap, the same empty, stable scale
 * and no recognition already running.
 */
package com.selvolix.weighingscale.ui.pages

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.main.WeightUiState
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSize

/**
 * Image capture controls: take picture / pick image buttons and the
 * recognize button, enabled depending on the current weight state.
 */
internal class ImageCaptureControls(
    private val hasSelectedCandidate: Boolean,
    private val onRecognize: () -> Unit,
    private val capturedBitmap: Bitmap?,
    private val isRecognizing: Boolean,
    private val onTakePicture: () -> Unit,
    private val onPickImage: () -> Unit
) {
    @Composable
    operator fun invoke(weight: WeightUiState) {
        // Scale is empty and the reading is stable.
        val isStable = weight.currentWeight <= 0.001 && weight.isWeightStable
        val notSelected = !hasSelectedCandidate

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both photo buttons share the same enabled rule, and weight(1f) gives each of them
            // half of the row width.
            OutlinedButton(
                onClick = onTakePicture,
                modifier = Modifier.weight(1f),
                enabled = isStable && notSelected,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(PosRadius.sm)
            ) {
                TakePictureLabel()
            }
            OutlinedButton(
                onClick = onPickImage,
                modifier = Modifier.weight(1f),
                enabled = isStable && notSelected,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(PosRadius.sm)
            ) {
                PickImageLabel()
            }
        }

        Spacer(Modifier.height(12.dp))

        // Unlike the photo buttons, this button does not check hasSelectedCandidate, so it can
        // still be enabled while a candidate is selected.
        Button(
            onClick = onRecognize,
            modifier = Modifier
                .fillMaxWidth()
                .height(PosSize.touchMin),
            enabled = capturedBitmap != null && isStable && !isRecognizing,
            shape = androidx.compose.foundation.shape.RoundedCornerShape(PosRadius.sm),
            colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand)
        ) {
            // While recognition runs, the button shows a spinner and a gap before the label. The
            // button is also disabled during this time, which blocks repeated submissions.
            if (isRecognizing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = PosColor.white,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(text = if (isRecognizing) "识别中..." else "开始 AI 识别", fontSize = 16.sp)
        }
    }
}
