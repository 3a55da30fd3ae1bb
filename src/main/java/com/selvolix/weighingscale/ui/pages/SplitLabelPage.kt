/*
 * Runs a three-step flow for splitting a bulk product into labelled pieces: search for and pick a
 * product, enter weights, prices, costs and the split settings while watching a live preview, then
 * print the resulting labels or save them through the view model. SplitLabelPage keeps the state
 * for every step as remembered values, so moving back a step keeps what was typed, and the integer
 * `step` chooses which step composable is shown. Several values are held both as a MutableState
 * object and as a delegated var, so helpers such as buildPieces and SplitCountChanged receive the
 * holders while the page reads and writes the plain vars. A count of focused text fields switches
 * the scanner into text-input mode while any field has focus, and resets it when the page leaves
 * composition. Moving forward depends on this order: choosing a product sets step 2, and onGen
 * copies the current preview into `pieces` before setting step 3.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import com.selvolix.weighingscale.ui.components.NumericKeyboard
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.service.LabelPrinterService
import com.selvolix.weighingscale.ui.main.MainViewModel
import com.selvolix.weighingscale.ui.main.saveSplit
import com.selvolix.weighingscale.ui.main.WeightConsumer
import com.selvolix.weighingscale.ui.theme.PosColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton

/**
 * Owns all state for the three steps, so going back from step 3 to 2, or from 2 to 1, keeps
 * earlier input; only onReset clears it. A null labelPrinterService makes both print actions do
 * nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SplitLabelPage(
    viewModel: MainViewModel = viewModel(),
    labelPrinterService: LabelPrinterService? = null,
    onBack: () -> Unit,
) {
    // 3 步流程：1选货品 → 2重量+拆分 → 3标签预览/打印/保存
    var step by remember { mutableIntStateOf(1) }

    // Step 1
    val searchTextState = remember { mutableStateOf("") }
    // The holder is kept next to the delegate so SearchQueryChange and ClearSearch can be given
    // the MutableState itself, while this function uses the plain var.
    var searchText by searchTextState
    val selectedProductState = remember { mutableStateOf<Product?>(null) }
    var selectedProduct by selectedProductState
    // This is a count rather than a flag, so one field losing focus does not end text mode while
    // another field still holds focus; it is clamped so it never drops below zero.
    var focusCount by remember { mutableIntStateOf(0) }
    val unitPriceState = remember { mutableStateOf("") }
    var unitPriceText by unitPriceState
    val unitCostState = remember { mutableStateOf("") }
    var unitCostText by unitCostState

    // Step 2
    val splitModeState = remember { mutableIntStateOf(0) }
    var splitMode by splitModeState
    val totalWeightState = remember { mutableStateOf("") }
    var totalWeightText by totalWeightState
    // Starts at "1", so a fresh split produces a single piece until the count is changed.
    val numPiecesState = remember { mutableStateOf("1") }
    var numPiecesText by numPiecesState
    val weightPerState = remember { mutableStateOf("") }
    var weightPerText by weightPerState
    val totalCostState = remember { mutableStateOf("") }
    var totalCostText by totalCostState
    // 0 allocates the whole cost by weight and 1 by sale price, matching the chips in PartsItem.
    val costAllocModeState = remember { mutableIntStateOf(0) }
    var costAllocMode by costAllocModeState
    val customPartsState = remember { mutableStateOf(listOf<PartInput>()) }
    var customParts by customPartsState

    // Step 3
    var productionDate by remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())) }
    var batchNumber by remember { mutableStateOf("") }
    // Holds a snapshot of the preview, taken when onGen runs; step 3 prints and saves this list
    // and does not track later changes to the inputs.
    var pieces by remember { mutableStateOf(listOf<SplitPiece>()) }
    var isPrinting by remember { mutableStateOf(false) }
    var printResult by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var saveResult by remember { mutableStateOf<String?>(null) }

    // Saving is launched in this scope, so it is tied to this page's composition.
    val scope = rememberCoroutineScope()

    val uiState by viewModel.uiState.collectAsState()
    val products = uiState.products
    val remoteSearchResults = uiState.remoteSearchResults

    // Recomputed only when the keyword, the local product list or the remote results change. A
    // blank keyword gives an empty list, so nothing is listed before typing. Local matches come
    // first, then remote items whose id is not already local, and the total is capped at 30. For
    // example, 25 local hits plus 10 new remote ones show 25 local and the first 5 remote.
    val filteredProducts = remember(searchText, products, remoteSearchResults) {
        val kw = searchText.trim()
        if (kw.isEmpty()) {
            emptyList()
        } else {
            // The name match ignores case and the barcode match is an exact substring match.
            // pinyinKey is compared with the lowercased keyword, so this match only works for keys
            // stored in lowercase.
            val lowerKw = kw.lowercase()
            val localResults = products.filter {
                it.name.contains(kw, ignoreCase = true) ||
                        (it.barcode ?: "").contains(kw) ||
                        (it.pinyinKey ?: "").contains(lowerKw)
            }
            // The id check keeps a product that is both local and remote from being listed twice;
            // distinctBy also drops duplicate ids within the remote list.
            val remoteExtras = remoteSearchResults.filter { remoteItem ->
                localResults.none { it.id == remoteItem.id }
            }
            (localResults + remoteExtras).distinctBy { it.id }.take(30)
        }
    }

    // Counts focused text fields so scanner input is switched to text mode while any field is focused
    val onFieldFocusChange: (Boolean) -> Unit = { focused ->
        focusCount = if (focused) focusCount + 1 else maxOf(focusCount - 1, 0)
    }

    // The key is the boolean, not the count, so the effect runs only when the count moves between
    // zero and non-zero. For example, 0→1 turns text mode on, 1→2 and 2→1 do nothing, and 1→0
    // turns it off.
    LaunchedEffect(focusCount > 0) { viewModel.setScannerTextInputMode(focusCount > 0) }
    // Turns text mode off when the page leaves composition, so the scanner does not stay in text
    // mode if the user navigates away while a field is focused.
    DisposableEffect(Unit) { onDispose { viewModel.setScannerTextInputMode(false) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("散装拆分")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The tint is set here directly to white, which matches the
                        // navigationIconContentColor given in the colors below.
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PosColor.successDark,
                    navigationIconContentColor = PosColor.white,
                    titleContentColor = PosColor.white
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(PosColor.bg100),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 步骤指示
            StepIndicator(current = step)

            // Only steps 1, 2 and 3 have a branch; any other value shows just the step indicator.
            when (step) {
                // ── Step 1: 选货品 + 搜索 ──
                1 -> {
                    // Picking a product clears the unit price, unit cost and custom parts from any
                    // earlier product. Total weight, piece count, per-piece weight and whole cost
                    // are kept as they were.
                    Step1Search(
                        query = searchText, onQueryChange = SearchQueryChange(viewModel, searchTextState),
                        onClear = ClearSearch(viewModel, searchTextState), searching = uiState.remoteSearching,
                        results = filteredProducts,
                        selected = selectedProduct, onFieldFocus = onFieldFocusChange,
                        onSelect = { p ->
                            selectedProduct = p
                            unitPriceText = ""
                            unitCostText = ""
                            customParts = emptyList()
                            step = 2
                        }
                    )
                }

                // ── Step 2: 重量 + 拆分模式 + 进价 ──
                2 -> {
                    // The preview is rebuilt by buildPieces each time this content recomposes. It
                    // receives the state holders, not their current values, together with the
                    // weight that WeightConsumer supplies.
                    WeightConsumer(viewModel.weightState) { weight ->
                        val preview = buildPieces(
                            selectedProductState, splitModeState, numPiecesState, totalWeightState, weightPerState,
                            unitPriceState, unitCostState, customPartsState, totalCostState, costAllocModeState
                        )
                        // Each numeric callback keeps only digits and '.', so a typed "1,5 kg" is
                        // stored as "15". The split count goes through SplitCountChanged, which is
                        // also given the total and per-piece weight holders. onGen stores the same
                        // preview list that is displayed.
                        Step2SetSplit(
                            product = selectedProduct, mode = splitMode, onModeChange = { splitMode = it },
                            totalWeight = totalWeightText, onTotalWeight = { totalWeightText = it.filter { c -> c.isDigit() || c == '.' } },
                            splitCountText = numPiecesText, onSplitCount = SplitCountChanged(numPiecesState, totalWeightState, weightPerState),
                            perItemWeight = weightPerText, onPerItemWeight = { weightPerText = it.filter { c -> c.isDigit() || c == '.' } },
                            unitPrice = unitPriceText, onUnitPrice = { unitPriceText = it.filter { c -> c.isDigit() || c == '.' } },
                            unitCost = unitCostText, onUnitCost = { unitCostText = it.filter { c -> c.isDigit() || c == '.' } },
                            wholeCost = totalCostText, onWholeCost = { totalCostText = it.filter { c -> c.isDigit() || c == '.' } },
                            costAllocMode = costAllocMode, onCostAlloc = { costAllocMode = it },
                            parts = customParts, onParts = { customParts = it },
                            onFieldFocus = onFieldFocusChange,
                            productionDate = productionDate, onPickDate = { showDatePicker = true },
                            batchNo = batchNumber, onBatchNo = { batchNumber = it },
                            currentWeight = weight.currentWeight, weightStable = weight.isWeightStable,
                            onReadScale = ApplyTotalWeight(weight, splitModeState, totalWeightState, numPiecesState, weightPerState),
                            preview = preview,
                            onGen = {
                                pieces = preview
                                step = 3
                            },
                            onBack = { step = 1 }
                        )
                    }
                }

                // ── Step 3: 标签预览 + 打印 ──
                3 -> {
                    // Both print callbacks are skipped entirely when labelPrinterService is null,
                    // so isPrinting and printResult stay unchanged.
                    Step3Preview(
                        pieces = pieces, isPrinting = isPrinting,
                        printResult = printResult, saveResult = saveResult,
                        isSaving = isSaving, productionDate = productionDate,
                        onPrint = { toPrint ->
                            labelPrinterService?.let { service ->
                                isPrinting = true
                                // The status text is set before sending. isPrinting disables the
                                // print, per-piece print and back buttons in Step3Preview until
                                // the callback resets it.
                                printResult = "正在打印全部标签..."
                                // The callback turns the Result into a message: success reports
                                // how many labels were in the list sent, failure shows the
                                // exception message. It then clears isPrinting.
                                service.printLabels(toPrint, productionDate) { result ->
                                    printResult = result.fold(onSuccess = { "已发送 ${toPrint.size} 张标签到打印机" }, onFailure = { "打印失败: ${it.message}" })
                                    isPrinting = false
                                }
                            }
                        },
                        onPrintOne = { piece ->
                            labelPrinterService?.let { service ->
                                isPrinting = true; printResult = "正在打印标签..."
                                // A single piece follows the same printing path, wrapped in a
                                // one-element list.
                                service.printLabels(listOf(piece), productionDate) { result ->
                                    printResult = result.fold(onSuccess = { "已发送 1 张标签" }, onFailure = { "打印失败: ${it.message}" })
                                    isPrinting = false
                                }
                            }
                        },
                        onSave = {
                            scope.launch {
                                // isSaving is set before the suspend call and cleared after it
                                // returns; while it is true, the save button shows a spinner and
                                // is disabled.
                                isSaving = true
                                // Reads selectedProduct and pieces when the coroutine runs. The
                                // returned string is shown as the save message in step 3.
                                saveResult = viewModel.saveSplit(selectedProduct, pieces)
                                isSaving = false
                            }
                        },
                        onBack = { step = 2 },
                        onReset = {
                            step = 1
                            selectedProduct = null
                            searchText = ""
                            totalWeightText = ""
                            numPiecesText = "1"
                            weightPerText = ""
                            unitPriceText = ""
                            unitCostText = ""
                            totalCostText = ""
                            customParts = emptyList()
                            pieces = emptyList()
                            saveResult = null
                        }
                    )
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold, so it can open over any step; onPickDate in
    // step 2 opens it.
    if (showDatePicker) {
        // The picker state is remembered inside the if block, so it is created fresh each time the
        // dialog opens, with no date selected.
        val ds = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    ds.selectedDateMillis?.let {
                        // The picker reports the selected day as milliseconds at UTC midnight, so
                        // it is formatted in UTC. Formatting it in a zone behind UTC would show
                        // the previous day. If nothing was picked, the let is skipped and the date
                        // stays unchanged.
                        productionDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                    }
                    showDatePicker = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("取消") }
            }
        ) {
            // The picker's selection is only written to productionDate when the confirm button is
            // pressed.
            DatePicker(state = ds)
        }
    }
}

// Step one of splitting: search for and pick the product to split.
@Composable
fun Step1Search(
    query: String,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    searching: Boolean,
    results: List<Product>,
    selected: Product?,
    onFieldFocus: (Boolean) -> Unit,
    onSelect: (Product) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.brandSoft),
        ) {
            Text(
                "扫码流程：搜条码定位商品；根据售卖单位+称重结果选择切秤或包装分割",
                Modifier.padding(14.dp),
                color = PosColor.brand,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(8.dp))
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.white),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("① 选择待分割商品", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Focus changes on the search field reach the page's focus counter through
                // pauseScanner, so typing here does not go to the scanner as product input.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth().pauseScanner(onFieldFocus),
                    placeholder = { Text("输入商品名 / 编码 / 条码") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null, tint = PosColor.ink500) },
                    trailingIcon = {
                        if (searching) {
                            // The trailing slot shows a spinner while a remote search runs,
                            // otherwise a clear button only if there is text, and otherwise
                            // nothing.
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else if (query.isNotEmpty()) {
                            IconButton(onClick = onClear) { Icon(Icons.Outlined.Close, null) }
                        }
                    },
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
                // The order of cases matters: a blank query is checked first, so "not found" never
                // shows before typing, and searching is checked before emptiness, so a pending
                // remote search is not reported as no results.
                val hint = when {
                    query.isBlank() -> "输入关键字后自动搜索（本地 + 后台）"
                    searching -> "正在搜索后台商品库…"
                    results.isEmpty() -> "未找到匹配商品"
                    else -> "找到 ${results.size} 个商品"
                }
                Text(hint, color = PosColor.ink500, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The list card is left out when there are no results, so only the hint line shows.
        if (results.isNotEmpty()) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = PosColor.white),
            ) {
                Column(Modifier.padding(12.dp)) {
                    LazyColumn {
                        // Each row passes the product to onSelect, which moves the page to step 2.
                        // The row matching `selected` by equality is shown in bold.
                        items(results) { product ->
                            Text(
                                product.name,
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(product) }
                                    .padding(vertical = 8.dp),
                                fontWeight = if (product == selected) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}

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
    // Every section is a separate lazy item, so the form scrolls as a whole on small screens.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Step2SourceItem(product) returns a function, which is called here with the item scope as
        // its receiver.
        item { Step2SourceItem(product).invoke(this) }

        item { ModeItem(mode = mode, onModeChange = onModeChange) }

        // Mode 0 edits total weight and split count; mode 1 edits the individual parts.
        if (mode == 0) {
            item {
                // Arguments are passed by position, so their order must match SplitItemCard's
                // parameters. Several neighbours share a type, such as two (String) -> Unit
                // callbacks, so a swap would still compile.
                SplitItemCard(
                    onFieldFocus, totalWeight, onTotalWeight, onReadScale,
                    currentWeight, weightStable, splitCountText, onSplitCount,
                    perItemWeight, onPerItemWeight, unitPrice, onUnitPrice,
                    unitCost, onUnitCost, batchNo, onBatchNo, onPickDate, productionDate
                )
            }
        }

        // Any mode value other than 0 or 1 shows neither input card, but the preview and buttons
        // are still shown.
        if (mode == 1) {
            item {
                PartsItem(
                    onFieldFocus, wholeCost, onWholeCost, parts, costAllocMode,
                    onCostAlloc, onParts, product, batchNo, onBatchNo, onPickDate, productionDate
                )
            }
        }


        // The preview summary appears in both modes and reflects the same list that onGen will
        // store.
        item { Step2SetSplitCardItem(preview = preview) }


        // The button row also receives the preview, so it can depend on what would be generated.
        item { Step2SetSplitButtonRow(onBack = onBack, onGen = onGen, preview = preview) }
    }
}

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
    // Totals are summed over all pieces on each recomposition. Cost is summed the same way as sale
    // amount.
    val totalCost = pieces.sumOf { it.cost }
    // Gross profit can be negative when the costs exceed the sale amount.
    val totalProfit = totalAmount - totalCost
    // The rate is a percentage of sales, and a zero total avoids dividing by zero. For example,
    // sales of 200 with a cost of 150 give a profit of 50 and a rate of 25.0.
    val profitRate = if (totalAmount > 0.0) totalProfit / totalAmount * 100 else 0.0

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // 顶部汇总卡
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.successSoft),
        ) {
            Column(modifier = Modifier.padding(12.dp),
                   verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The count is the size of the snapshot handed in from step 2.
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

        // weight(1f) lets the list take the remaining height, so the summary above and the buttons
        // below stay visible however many pieces there are.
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
                        // Each row shows only the piece's amount, formatted to two decimals.
                        Text("¥%.2f".format(piece.amount),
                            modifier = Modifier.weight(1f), fontSize = 12.sp)
                        // Printing a single piece is disabled while any print is in progress,
                        // because isPrinting is shared with the print-all button.
                        TextButton(
                            onClick = { onPrintOne(piece) },
                            enabled = !isPrinting,
                        ) { Text("打印") }
                    }
                }
            }
        }

        // The color is chosen by searching the message for "失败", which is the word used in the
        // page's onFailure text. Changing that wording would change the color shown.
        printResult?.let {
            Text(
                it,
                color = if (it.contains("失败")) PosColor.danger else PosColor.success,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }
        // The save message is whatever string saveSplit returned, always shown in the brand color.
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
            // Going back is blocked while printing but not while saving.
            OutlinedButton(
                onClick = onBack, modifier = Modifier.weight(1f),
                enabled = !isPrinting,
            ) { Text("返回") }

            // The save button is disabled only while a save is running, so it can be pressed again
            // after one finishes.
            Button(
                onClick = onSave, modifier = Modifier.weight(1f),
                enabled = !isSaving,
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand),
            ) {
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PosColor.white, strokeWidth = 2.dp,
                    )
                } else Text("存为商品")
            }

            // The click lambda is remembered with pieces and onPrint as keys, so it is rebuilt
            // when either changes and always prints the current list.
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
        // Reset is never disabled; the page's onReset returns to step 1 and clears the inputs,
        // pieces and save message.
        TextButton(
            onClick = onReset, modifier = Modifier.fillMaxWidth(),
        ) { Text("重新开始", color = PosColor.ink400, fontSize = 11.sp) }
    }
}

// ─── Step2 小部件 ─────────────────────────────────────────────────────────────

@Composable
private fun ModeItem(mode: Int, onModeChange: (Int) -> Unit) {
    // Each chip is selected only when `mode` matches its value, so at most one chip is
    // highlighted.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = mode == 0, onClick = Step2ModeZero(onModeChange), label = { Text("按重量均分") })
        FilterChip(selected = mode == 1, onClick = Step2ModeOne(onModeChange), label = { Text("按部位分割") })
    }
}

/**
 * This is the input card for mode 1. It holds the whole-item cost, the cost allocation choice, one
 * editable row per part, a button to add a part, the batch number and the production date. Every
 * text field reports focus through onFieldFocus.
 */
@Composable
private fun PartsItem(
    onFieldFocus: (Boolean) -> Unit,
    wholeCost: String, onWholeCost: (String) -> Unit,
    parts: List<PartInput>,
    costAllocMode: Int, onCostAlloc: (Int) -> Unit,
    onParts: (List<PartInput>) -> Unit,
    product: Product?,
    batchNo: String, onBatchNo: (String) -> Unit,
    onPickDate: () -> Unit, productionDate: String
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = PosColor.white)) {
        Column(Modifier.padding(10.dp)) {
            L1Label("整件成本")
            L1Field(wholeCost, onWholeCost, suffix = "元", numeric = true, onFocusChange = onFieldFocus)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = costAllocMode == 0, onClick = { onCostAlloc(0) }, label = { Text("成本按重量分摊") })
                FilterChip(selected = costAllocMode == 1, onClick = { onCostAlloc(1) }, label = { Text("成本按售价分摊") })
            }
            // Each row gets the full list, its index and onParts, so an edit is reported as a new
            // whole list rather than changed in place.
            parts.forEachIndexed { i, input ->
                with(PartInputColumn(input, onParts, parts, i, onFieldFocus)) { Content() }
            }
            // AddPartAction is given the current list and the product, so the new part can be
            // built from the selected product.
            TextButton(onClick = AddPartAction(onParts, parts, product)) { Text("＋ 添加部位") }
            L1Label("批次号")
            L1Field(batchNo, onBatchNo, onFocusChange = onFieldFocus)
            TextButton(onClick = onPickDate) { Text("生产日期：$productionDate") }
        }
    }
}

/**
 * Only displays the totals passed in; the caller computes them. For example, a total of 100.0 with
 * a cost of 60.0 is shown as a profit of 40.00 with a rate of 40.0%.
 */
@Composable
internal fun ColumnScope.Step2SetSplitCardContent(
    grossProfitRate: Double,
    grossProfit: Double,
    preview: List<SplitPiece>,
    totalAmt: Double,
    totalCost: Double
) {
    Column(Modifier.padding(12.dp)) {
        Text("预览：共 ${preview.size} 张标签", fontWeight = FontWeight.Bold, color = PosColor.warningSoftText)
        Text(
            "售价合计 ¥%.2f · 成本 ¥%.2f · 毛利 ¥%.2f（%.1f%%）".format(totalAmt, totalCost, grossProfit, grossProfitRate),
            fontSize = 12.sp, color = PosColor.warningSoftText
        )
    }
}

/**
 * Shows the fixed button text "上一步" (previous step).
 */
@Composable
internal fun RowScope.SplitLabelPageLambda26(scope: RowScope) {
    Text("上一步")
}

@Composable
internal fun L1Label(text: String) {
    // This is the small secondary label placed above each L1Field.
    Text(text, color = PosColor.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun L1Hint(text: String) {
    // This is a warning-colored line of hint text in the smallest font size.
    Text(text, color = PosColor.warningDark, fontSize = 10.sp)
}

/**
 * Numeric mode only switches to a decimal keyboard and does not filter input; the callers filter
 * the text themselves, as in SplitLabelPage. An empty suffix passes null, so no suffix slot is
 * drawn.
 */
@Composable
internal fun L1Field(
    value: String,
    onValue: (String) -> Unit,
    suffix: String = "",
    numeric: Boolean = false,
    onFocusChange: (Boolean) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth().pauseScanner(onFocusChange),
        singleLine = true,
        suffix = if (suffix.isNotEmpty()) ({ Text(suffix, fontSize = 11.sp) }) else null,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default
    )
}

/** 数量输入：点开屏幕数字键盘 */
@Composable
internal fun SplitKeypadField(value: String, onValue: (String) -> Unit, onFocus: (Boolean) -> Unit) {
    // The field is read-only and its onValueChange is ignored, so the value only changes through
    // the keyboard below. Focusing the field opens the keyboard, and it closes only through
    // onDismiss, not when focus is lost. A key press appends to the value, so "1" followed by "0"
    // gives "10"; delete removes the last character and clear empties the value.
    var open by remember { mutableStateOf(false) }
    Column {
        OutlinedTextField(
            value = value, onValueChange = {}, readOnly = true, singleLine = true,
            modifier = Modifier.fillMaxWidth().pauseScanner { focused -> onFocus(focused); if (focused) open = true }
        )
        if (open) {
            NumericKeyboard(
                onKeyPress = { onValue(value + it) },
                onDelete = { onValue(value.dropLast(1)) },
                onClear = { onValue("") },
                onDismiss = { open = false },
                showConfirm = false,
                compact = true
            )
        }
    }
}
