/*
 * Shows a screen that captures one camera frame, sends it for recognition and lets the user pick a
 * candidate product or choose one by hand. It appears either as a full page or inside a dialog
 * card. The screen-level composable keeps the camera handle, preview readiness, a one-shot capture
 * flag, the quantity and the manual-picker flag in remembered state. It chains effects in order:
 * reset the view model, capture once, recognize the captured bitmap, and reset the quantity
 * whenever the selection changes. CandidateGridItem draws one candidate card with its image or
 * initials, its price and its confidence.
 */
package com.selvolix.weighingscale.ui.components

import androidx.camera.core.ImageCapture
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.service.AiRecognizeService
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.ui.main.WeightUiState
import com.selvolix.weighingscale.ui.pages.AiRecognizeViewModel
import com.selvolix.weighingscale.ui.pages.ManualProductSelectDialog
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.util.productInitials
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

// AiRecognizeDialog：AI 识图弹窗。
// 预览就绪后自动拍照并识别，展示候选商品；可打开手动选择商品弹窗。
@Composable
fun AiRecognizeDialog(
    weightFlow: StateFlow<WeightUiState>,
    branchId: String?,
    onDismiss: () -> Unit,
    onAddToCart: (Product, Double, Int) -> Unit,
    manualProducts: List<Product> = emptyList(),
    onRemoteSearch: ((String) -> Unit)? = null,
    remoteResults: List<Product> = emptyList(),
    remoteSearching: Boolean = false,
    asPage: Boolean = false,
) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so state from an
    // earlier opening can still be there. That is why the first effect resets it.
    val viewModel: AiRecognizeViewModel = viewModel()
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Read once per dialog.
    val baseUrl = remember {
        NetworkClient.getInstance(context).baseUrl
    }

    // Set by the content when the camera binds. Together with previewReady it keys the capture
    // effect below.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val previewReady = remember { mutableStateOf(false) }
    // A one-shot guard that keeps the frame to a single capture for the lifetime of this
    // composition, even though the capture effect can restart several times.
    val captureStarted = remember { mutableStateOf(false) }
    val quantity = remember { mutableStateOf(1) }
    val showManualSelect = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the composable enters composition. It runs before any
    // capture result can arrive.
    LaunchedEffect(Unit) {
        viewModel.reset()
    }
    // Restarts whenever the camera handle or preview readiness changes. Example: the camera binds
    // while the preview is not ready, so the effect waits 700 ms. If readiness flips to true
    // during that wait, this run is cancelled and a new run captures at once, because the flag is
    // still false.
    LaunchedEffect(imageCapture.value, previewReady.value) {
        val capture = imageCapture.value ?: return@LaunchedEffect
        if (captureStarted.value) return@LaunchedEffect
        // 预览尚未就绪时稍等再拍
        if (!previewReady.value) delay(700)
        // Checked again after the delay, in case another run captured the frame while this one was
        // waiting.
        if (captureStarted.value) return@LaunchedEffect
        // Set before the capture call, so a restart caused by later state changes cannot trigger a
        // second capture.
        captureStarted.value = true
        AppLogCollector.i("AiRecognize", "[AI识别] v1.4.403 触发拍照 previewReady=${previewReady.value}")
        capture.captureBitmap(
            context = context,
            onCaptured = OnImageCaptured(viewModel),
            onError = OnCameraError(viewModel),
        )
    }
    // Recognition runs only for a bitmap that has no candidates yet and is not already being
    // recognized. A recomposition with the same result therefore does not send the image again.
    LaunchedEffect(state.capturedBitmap) {
        if (state.capturedBitmap != null && state.candidates.isEmpty() && !state.isRecognizing) {
            viewModel.recognize(context)
        }
    }
    // Keyed on both the id and the name, so choosing a different candidate or a manual product
    // always starts the quantity again at 1.
    LaunchedEffect(state.selectedCandidate?.productId, state.selectedCandidate?.name) {
        quantity.value = 1
    }

    // Wrapped in a lambda so the same content is used unchanged in both page mode and dialog mode.
    val content = @Composable {
        AiRecognizeDialogContent(
            weightFlow = weightFlow,
            onDismiss = onDismiss,
            viewModel = viewModel,
            state = state,
            imageCapture = imageCapture,
            previewReady = previewReady,
            context = context,
            baseUrl = baseUrl,
            showManualSelect = showManualSelect,
            quantity = quantity,
            onAddToCart = onAddToCart,
            branchId = branchId,
        )
    }
    // 作为侧栏页面时直接铺满，否则放在弹窗卡片里
    if (asPage) content() else Dialog(onDismissRequest = onDismiss) {
        // Fills the width and 85% of the dialog's height. The content therefore has a bounded area
        // to scroll or lay out in.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = PosColor.white),
        ) {
            content()
        }
    }

    // Choosing a product closes the picker before it hands the product to the view model.
    if (showManualSelect.value) {
        ManualProductSelectDialog(
            products = manualProducts,
            onDismiss = { showManualSelect.value = false },
            onSelect = { product ->
                showManualSelect.value = false
                viewModel.selectManualProduct(product)
            },
            onRemoteSearch = onRemoteSearch ?: { viewModel.searchManualProductsRemote(it) },
            // 未显式传则用本地 StateFlow
            remoteResults = remoteResults.ifEmpty { state.manualRemoteResults },
            remoteSearching = if (remoteResults.isEmpty() && onRemoteSearch == null) state.manualRemoteSearching else remoteSearching,
        )
    }
}

/**
 * One tappable candidate card. Its border, background and check icon change when the card is
 * selected.
 */
@Composable
internal fun CandidateGridItem(
    candidate: AiRecognizeService.AiRecognizeCandidate,
    baseUrl: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // Builds an absolute image address. A blank path gives an empty string. A path starting with
    // "http" is used as it is. Otherwise the path is joined to the base with exactly one slash,
    // for example base "B/" and "/img/a.png" give "B/img/a.png".
    val fullUrl = remember(candidate.imageUrl, baseUrl) {
        when {
            candidate.imageUrl.isBlank() -> ""
            candidate.imageUrl.startsWith("http") -> candidate.imageUrl
            else -> baseUrl.removeSuffix("/") + "/" + candidate.imageUrl.removePrefix("/")
        }
    }
    // The same radius is used for the border, the card shape and the clip on the image's top
    // corners, so these edges line up.
    val r = 8.dp
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) PosColor.brand else PosColor.line200,
                shape = RoundedCornerShape(r),
            )
            .clickable(onClick = onSelect),
        shape = RoundedCornerShape(r),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) PosColor.brandSoft else PosColor.white,
        ),
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(92.dp)
                    .clip(RoundedCornerShape(topStart = r, topEnd = r))
                    .background(PosColor.bg100),
            ) {
                // An empty address skips image loading and shows the name's initials instead. If
                // the initials come out blank, it shows the cart emoji.
                if (fullUrl.isNotBlank()) {
                    AsyncImage(
                        model = fullUrl,
                        contentDescription = candidate.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            productInitials(candidate.name).ifBlank { "🛒" },
                            color = PosColor.ink400,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Drawn after the image inside the Box, so the check mark sits on top of the
                // picture at the top-end corner.
                if (selected) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(20.dp),
                        tint = PosColor.brand,
                    )
                }
            }
            Column(modifier = Modifier.padding(8.dp)) {
                Text(
                    candidate.name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                val priceText = String.format("%.2f", candidate.price)
                Text(
                    "¥$priceText/${candidate.unit}${if (candidate.isWeightedProduct()) "·称重" else ""}",
                    color = PosColor.warningDark,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The 0–1 confidence is shown as a whole percent. For example, 0.876 gives 87.6,
                // which is rounded to "88".
                val confidenceText = String.format("%.0f", candidate.confidence * 100)
                // Parts are appended in a fixed order, and the category is left out when it is
                // empty. For example: "置信度 88%·已学习·水果". A learned candidate is also shown in the
                // success colour.
                Text(
                    "置信度 $confidenceText%${if (candidate.learned) "·已学习" else ""}" +
                        if (candidate.categoryName.isNotEmpty()) "·${candidate.categoryName}" else "",
                    color = if (candidate.learned) PosColor.successDark else PosColor.ink500,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
