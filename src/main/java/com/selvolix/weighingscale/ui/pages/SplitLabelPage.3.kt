package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.data.model.Product

// Second step of the split-label flow, laid out as a single lazy column of sections.
@Composable
fun Step2SetSplit(
    product: Product?, mode: Int, onModeChange: (Int) -> Unit,
    totalWeight: String, onTotalWeight: (String) -> Unit,
    splitCountText: String, onSplitCount: (String) -> Unit,
    perItemWeight: String, onPerItemWeight: (String) -> Unit,
    unitPrice: String, onUnitPrice: (String) -> Unit,
    unitCost: String, onUnitCost: (String) -> Unit,
    wholeCost: String, onWholeCost: (String) -> Unit,
    costAllocMode: Int, onCostAlloc: (Int) -> Unit,
    parts: List<PartInput>, onParts: (List<PartInput>) -> Unit,
    onFieldFocus: (Boolean) -> Unit,
    productionDate: String, onPickDate: () -> Unit,
    batchNo: String, onBatchNo: (String) -> Unit,
    currentWeight: Double, weightStable: Boolean, onReadScale: () -> Unit,
    preview: List<SplitPiece>, onGen: () -> Unit, onBack: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { SourceItem(product = product) }

        item { ModeItem(mode = mode, onModeChange = onModeChange) }

        // Mode 0 edits total weight and split count; mode 1 edits the individual parts.
        if (mode == 0) {
            item {
                // Arguments are passed by position, so their order must match CountItem's
                // parameters. Several neighbours share a type, such as two (String) -> Unit
                // callbacks, so a swap would still compile.
                CountItem(
                    onFieldFocus, totalWeight, onTotalWeight, onReadScale,
                    currentWeight, weightStable, splitCountText, onSplitCount,
                    perItemWeight, onPerItemWeight, unitPrice, onUnitPrice,
                    unitCost, onUnitCost, batchNo, onBatchNo, onPickDate, productionDate
                )
            }
        }

        // A mode other than 0 or 1 shows neither editor; only the source, mode picker, preview and
        // actions remain.
        if (mode == 1) {
            item {
                // Arguments are positional here too and must follow PartsItem's parameter order.
                PartsItem(
                    onFieldFocus, wholeCost, onWholeCost, parts, costAllocMode,
                    onCostAlloc, onParts, product, batchNo, onBatchNo, onPickDate, productionDate
                )
            }
        }


        item { PreviewItem(preview = preview) }


        // Gets the same preview list shown above, so the actions see exactly the pieces on screen.
        item { ActionItem(onBack = onBack, onGen = onGen, preview = preview) }
    }
}
