/*
 * Lays out the AI recognition dialog body. A brand-coloured title bar shows the live weight and a
 * close button. The left pane shows either the camera preview or the captured photo, with a
 * progress overlay while recognising. The right pane shows the candidate grid, messages, retry and
 * manual-select buttons, and the selection summary. State is read from the passed
 * AiRecognizeState, and camera results are written back to the caller through the MutableState
 * parameters.
 */
package com.selvolix.weighingscale.ui.components

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.main.WeightUiState
import com.selvolix.weighingscale.ui.pages.AiRecognizeState
import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel
import com.selvolix.weighingscale.ui.theme.PosColor
import kotlinx.coroutines.flow.StateFlow

// AI 识图内容：标题栏（重量、关闭）、左侧摄像头预览/照片，右侧候选商品、重新识别/手动选择与选中汇总。
@Composable
internal fun AiRecognizeDialogContent(
    weightFlow: StateFlow<WeightUiState>,
    onDismiss: () -> Unit,
    viewModel: AiRecognizeViewModel,
    state: AiRecognizeState,
    imageCapture: MutableState<ImageCapture?>,
    previewReady: MutableState<Boolean>,
    context: Context,
    baseUrl: String,
    showManualSelect: MutableState<Boolean>,
    quantity: MutableState<Int>,
    onAddToCart: (Product, Double, Int) -> Unit,
    branchId: String?,
) {
    // Collecting the flow recomposes the dialog on every weight update, so both the title and the
    // summary show the current weight.
    val weight by weightFlow.collectAsState()
    // Gives the grid and summary builders a holder that always returns the latest state, even
    // inside lambdas created in an earlier composition.
    val stateHolder = rememberUpdatedState(state)
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(PosColor.brand).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("AI 识图", color = PosColor.white, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            AiRecognizeWeightText(weight)
            IconButton(onClick = onDismiss) { AiRecognizeCloseIcon() }
        }
        Row(Modifier.weight(1f).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp)).background(PosColor.ink900),
                contentAlignment = Alignment.Center,
            ) {
                val bitmap = state.capturedBitmap
                // Once a photo exists the camera preview leaves composition, and it returns only
                // when capturedBitmap goes back to null.
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), "照片", Modifier.fillMaxSize())
                } else {
                    CameraCapture(
                        modifier = Modifier.fillMaxSize(),
                        imageCaptureRef = { imageCapture.value = it },
                        onPreviewReady = { previewReady.value = true },
                        onError = OnCameraError(viewModel),
                    )
                }
                // The spinner is drawn above the photo or preview, centred by the Box's
                // contentAlignment.
                if (state.isRecognizing) CircularProgressIndicator(color = PosColor.white)
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Fixed at three columns, and weight(1f) lets the grid take the space the buttons
                // and summary leave.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = CandidateGridContent(stateHolder, baseUrl, viewModel),
                )
                // Errors and learning messages show under the grid only while they are non-null.
                state.error?.let { Text(it, color = PosColor.dangerDark, fontSize = 13.sp) }
                state.learnMessage?.let { Text(it, color = PosColor.successDark, fontSize = 13.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = RecognizeAction(viewModel, context),
                        modifier = Modifier.weight(1f),
                        enabled = state.capturedBitmap != null && !state.isRecognizing,
                    ) { AiRecognizeRetryButtonText() }
                    OutlinedButton(onClick = ShowManualSelectAction(showManualSelect), modifier = Modifier.weight(1f)) {
                        AiRecognizeManualSelectContent()
                    }
                }
                // The summary builder returns a composable function, which is invoked here with
                // the current weight.
                AiRecognizeSummaryContent(stateHolder, quantity, onAddToCart, viewModel, branchId, onDismiss)(weight)
            }
        }
    }
}
