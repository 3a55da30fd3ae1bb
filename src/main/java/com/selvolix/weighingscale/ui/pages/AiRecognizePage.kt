package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.components.AiRecognizeDialog
import com.selvolix.weighingscale.ui.main.WeightUiState
import kotlinx.coroutines.flow.StateFlow

// AI 识图页（侧栏）：与 AI 识图弹窗同一内容，铺满页面；按当前重量加购后返回。
@Composable
fun AiRecognizePage(
    onGoBack: () -> Unit,
    weightData: StateFlow<WeightUiState>,
    onWeightRead: (Product, Double) -> Unit,
    branchId: String,
    products: List<Product>
) {
    AiRecognizeDialog(
        weightFlow = weightData,
        branchId = branchId,
        onDismiss = onGoBack,
        onAddToCart = { p, w, _ -> onWeightRead(p, w) },
        manualProducts = products,
        asPage = true,
    )
}
