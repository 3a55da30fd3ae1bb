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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

// ─── Step3：列表预览 + 批量打印 + 保存为商品 ─────────────────────────────────

@Composable
fun Step3Preview(
    pieces: List<SplitPiece>,
    isPrinting: Boolean,
    printResult: String?,
    saveResult: String?,
    isSaving: Boolean,
    productionDate: String,
    onPrint: (List<SplitPiece>) -> Unit,
    onPrintOne: (SplitPiece) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onReset: () -> Unit,
) {
    // 汇总
    val totalAmount = pieces.sumOf { it.amount }
    val totalCost = pieces.sumOf { it.cost }
    val totalProfit = totalAmount - totalCost
    // With no pieces (or a zero total) the rate would divide by zero, so it falls back to 0.0.
    // Example: amount 100.00 and cost 80.00 give profit 20.00 and rate 20.0.
    val profitRate = if (totalAmount > 0.0) totalProfit / totalAmount * 100 else 0.0

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // 顶部汇总卡
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.successSoft),
        ) {
            Column(modifier = Modifier.padding(12.dp),
                   verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("✅ 已生成 ${pieces.size} 张标签",
                    color = PosColor.successDark, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
                // 总销售额 / 总成本 / 毛利润 / 毛利率：使用 % 格式（% → %%）
                Text("总销售额 ¥%.2f · 总成本 ¥%.2f · 毛利润 ¥%.2f · 毛利率 %.1f%%"
                    .format(totalAmount, totalCost, totalProfit, profitRate),
                    color = PosColor.successDark, fontSize = 12.sp)
                Text("每张标签条码内嵌重量，扫码即按「重量 × 单价」结算，无需重新称重",
                    color = PosColor.ink500, fontSize = 11.sp)
            }
        }

        Spacer(Modifier.height(12.dp))

        // weight(1f) lets the list take the leftover height, which keeps the result lines and
        // buttons below it on screen for long lists.
        Card(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.white),
        ) {
            LazyColumn(modifier = Modifier.padding(12.dp)) {
                items(pieces) { piece ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("¥%.2f".format(piece.amount),
                            modifier = Modifier.weight(1f), fontSize = 12.sp)
                        // Single-label printing shares isPrinting with "print all" and "back", so
                        // no second print starts while one is running.
                        TextButton(
                            onClick = { onPrintOne(piece) },
                            enabled = !isPrinting,
                        ) { Text("打印") }
                    }
                }
            }
        }

        printResult?.let {
            Text(
                it,
                color = if (it.contains("OK")) PosColor.success else PosColor.danger,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }
        saveResult?.let {
            Text(
                it,
                color = PosColor.brand,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }

        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onBack, modifier = Modifier.weight(1f),
                enabled = !isPrinting,
            ) { Text("返回") }

            // Saving is gated only by isSaving, so it stays available during printing.
            Button(
                onClick = onSave, modifier = Modifier.weight(1f),
                enabled = !isSaving,
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand),
            ) {
                // The spinner replaces the label while saving, and the disabled state blocks
                // repeat taps.
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PosColor.white, strokeWidth = 2.dp,
                    )
                } else Text("存为商品")
            }

            Button(
                onClick = remember(pieces, onPrint) { { onPrint(pieces) } },
                modifier = Modifier.weight(1f),
                enabled = !isPrinting,
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.successDark),
            ) {
                if (isPrinting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PosColor.white, strokeWidth = 2.dp,
                    )
                } else Text("全部打印")
            }
        }

        Spacer(Modifier.height(4.dp))
        TextButton(
            onClick = onReset, modifier = Modifier.fillMaxWidth(),
        ) { Text("重新开始", color = PosColor.ink400, fontSize = 11.sp) }
    }
}
