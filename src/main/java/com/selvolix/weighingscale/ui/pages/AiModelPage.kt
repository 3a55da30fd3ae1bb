/*
 * Builds the Compose screen for managing the AI recognition model and its training samples.
 * AiModelPage collects the view model's state flow and hosts a scrollable list whose items come
 * from SampleListContent, which receives both the view model and the collected State holder.
 * ModelStatusCard, SampleStatsCard and SampleProductItem are stateless cards that only render the
 * values passed to them and report button taps through callbacks. AiStatItem is a private helper
 * that stacks one value over its label inside the status card.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSize

/**
 * Screen entry point, with the view model defaulting to the one scoped to the current
 * ViewModelStoreOwner so the state survives recomposition and configuration changes; onBack is
 * forwarded to AiModelBackButton, whose returned lambda is invoked as the navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiModelPage(onBack: () -> Unit, viewModel: AiModelViewModel = viewModel()) {
    // Kept as the State object rather than unwrapped with "by", so the current value is read only
    // where SampleListContent reads it, and recomposition follows those reads.
    val state = viewModel.state.collectAsState()
    // The scaffold's inner padding is applied before the extra 16 dp, so the list starts below the
    // top bar and then gets its own margin; the list body is the LazyListScope builder returned by
    // SampleListContent.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("AI模型管理", fontWeight = FontWeight.Bold, fontSize = 17.sp) },
                navigationIcon = { AiModelBackButton(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PosColor.brand,
                    titleContentColor = PosColor.white,
                    navigationIconContentColor = PosColor.white,
                )
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), content = SampleListContent(viewModel, state))
    }
}

/**
 * Renders the model summary, its accuracy bar and a check button; isChecking drives both the
 * disabled state and the label, so the caller must reset it after the check ends or the button
 * stays locked.
 */
@Composable
fun ModelStatusCard(modelName: String, version: String, accuracy: Double, inferenceTime: Int, status: String, onCheckUpdate: () -> Unit, isChecking: Boolean) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(PosRadius.md), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Visibility, null, tint = PosColor.brand)
                Spacer(Modifier.width(8.dp))
                Text(modelName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Only an exact match with "已部署" gets the success colour; any other text,
                // including an empty string, falls to warning. The same test is repeated below for
                // the text colour, so both must change together.
                Surface(
                    shape = RoundedCornerShape(PosRadius.md),
                    color = (if (status == "已部署") PosColor.success else PosColor.warning).copy(alpha = 0.15f),
                ) {
                    val color = if (status == "已部署") PosColor.success else PosColor.warning
                    Text(status, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = color, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                AiStatItem("版本", version)
                // One decimal place with a percent sign, so 96.47 shows as "96.5%".
                AiStatItem("准确率", "${"%.1f".format(accuracy)}%")
                AiStatItem("推理耗时", "${inferenceTime}ms")
            }
            Spacer(Modifier.height(12.dp))
            // Accuracy is taken as a percentage, so 96.47 becomes a fill of about 0.9647 of the
            // track.
            LinearProgressIndicator(
                progress = { (accuracy / 100.0).toFloat() },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = when {
                    // Bands are checked from the top: 96 is success, 90 is warning, and 80 falls
                    // to dangerDark.
                    accuracy >= 95 -> PosColor.success
                    accuracy >= 85 -> PosColor.warning
                    else -> PosColor.dangerDark
                },
                trackColor = PosColor.line200,
            )
            Spacer(Modifier.height(12.dp))
            // Uses the shared minimum touch height so the full-width button stays easy to hit on
            // the scale's screen.
            Button(
                onClick = onCheckUpdate,
                modifier = Modifier.fillMaxWidth().height(PosSize.touchMin),
                enabled = !isChecking,
                shape = RoundedCornerShape(PosRadius.sm),
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand),
            ) {
                // The spinner is added in front of the label only while a check runs, so the
                // button height stays fixed and only the row content changes.
                if (isChecking) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = PosColor.white)
                    Spacer(Modifier.width(8.dp))
                }
                Text(if (isChecking) "检测中..." else "检查模型更新与训练状态")
            }
        }
    }
}

/**
 * Card content is laid out as a column, so the counts row sits above the tip text that follows it.
 */
@Composable
fun SampleStatsCard(readyCount: Int, needsMoreCount: Int) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(PosRadius.md), colors = CardDefaults.cardColors(containerColor = PosColor.successSoft)) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$readyCount", color = PosColor.success, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("可训练", color = PosColor.ink500, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$needsMoreCount", color = PosColor.warning, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("待补充", color = PosColor.ink500, fontSize = 12.sp)
            }
        }
        // Static hint shown under both counts; it is not derived from readyCount or
        // needsMoreCount.
        Text("💡 小样本学习：每商品3-5张图即可达到可用精度(≥95%)", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = PosColor.ink500, fontSize = 12.sp)
    }
}

/**
 * One row per product; the badge reflects uploaded samples only, while verifiedCount appears just
 * in the subtitle.
 */
@Composable
fun SampleProductItem(product: SampleProductInfo) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(PosRadius.sm)) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Image, null, tint = PosColor.brand)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(product.productName, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text("已上传 ${product.sampleCount} 张 · 审核通过 ${product.verifiedCount} 张", color = PosColor.ink500, fontSize = 12.sp)
            }
            // Three or more uploads turn the badge green, so 2 shows "2/5" in warning colour and 4
            // shows "4/5" in success; the count is not capped, so 7 shows "7/5".
            Surface(shape = RoundedCornerShape(PosRadius.md), color = (if (product.sampleCount >= 3) PosColor.success else PosColor.warning).copy(alpha = 0.15f)) {
                Text(
                    "${product.sampleCount}/5",
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    color = if (product.sampleCount >= 3) PosColor.success else PosColor.warning,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/**
 * Value sits above its label, centred, so the three stats line up under SpaceEvenly in the status
 * card.
 */
@Composable
private fun AiStatItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = PosColor.brand, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = PosColor.ink500, fontSize = 11.sp)
    }
}
