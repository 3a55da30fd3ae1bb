package com.selvolix.weighingscale.ui.pages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.components.AiRecognizeDialog
import com.selvolix.weighingscale.ui.main.WeightUiState
import kotlinx.coroutines.flow.StateFlow

// AI 识图页（侧栏）：与 AI 识图弹窗同一内容，铺满页面，另可从相册选图识别；按当前重量加购后返回。
@Composable
fun AiRecognizePage(
    onGoBack: () -> Unit,
    weightData: StateFlow<WeightUiState>,
    onWeightRead: (Product, Double) -> Unit,
    branchId: String,
    products: List<Product>
) {
    val context = LocalContext.current
    // 与 AiRecognizeDialog 取到同一个 ViewModel：选中的图片交给它识别
    val viewModel: AiRecognizeViewModel = viewModel()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.onImagePicked(context, it) }
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedButton(onClick = { picker.launch("image/*") }, modifier = Modifier.padding(12.dp, 8.dp, 12.dp, 0.dp)) { PickImageLabel() }
        Box(Modifier.weight(1f)) {
            AiRecognizeDialog(
                weightFlow = weightData,
                branchId = branchId,
                onDismiss = onGoBack,
                onAddToCart = { p, w, _ -> onWeightRead(p, w) },
                manualProducts = products,
                asPage = true,
            )
        }
    }
}
