package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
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
import com.selvolix.weighingscale.ui.main.WeightConsumer
import com.selvolix.weighingscale.ui.theme.PosColor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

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
    var searchText by remember { mutableStateOf("") }
    var selectedProduct by remember { mutableStateOf<Product?>(null) }
    // Number of currently focused fields. The decrement is clamped at 0, so an unmatched unfocus
    // event cannot leave it negative and break the later "> 0" check.
    var focusCount by remember { mutableIntStateOf(0) }
    var unitPriceText by remember { mutableStateOf("") }
    var unitCostText by remember { mutableStateOf("") }

    // Step 2
    var splitMode by remember { mutableIntStateOf(0) }
    var totalWeightText by remember { mutableStateOf("") }
    var numPiecesText by remember { mutableStateOf("1") }
    var weightPerText by remember { mutableStateOf("") }
    var totalCostText by remember { mutableStateOf("") }
    var costAllocMode by remember { mutableIntStateOf(0) }
    var customParts by remember { mutableStateOf(listOf<PartInput>()) }

    // Step 3
    var productionDate by remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())) }
    var batchNumber by remember { mutableStateOf("") }
    var pieces by remember { mutableStateOf(listOf<SplitPiece>()) }
    var isPrinting by remember { mutableStateOf(false) }
    var printResult by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var saveResult by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()

    val uiState by viewModel.uiState.collectAsState()
    val products = uiState.products
    val remoteSearchResults = uiState.remoteSearchResults

    // Rebuilt only when the keyword or either product list changes. A blank keyword gives no
    // results rather than the whole catalogue. Name matching ignores case, pinyinKey is matched
    // against the lowercased keyword, and barcode is matched against the raw keyword.
    val filteredProducts = remember(searchText, products, remoteSearchResults) {
        val kw = searchText.trim()
        if (kw.isEmpty()) {
            emptyList()
        } else {
            val lowerKw = kw.lowercase()
            val localResults = products.filter {
                it.name.contains(kw, ignoreCase = true) ||
                        (it.barcode ?: "").contains(kw) ||
                        (it.pinyinKey ?: "").contains(lowerKw)
            }
            // Remote hits already found locally are dropped by id, so local entries win.
            // distinctBy then also removes duplicates within the remote list, and at most 30 rows
            // are shown.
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

    // Keyed on the boolean rather than the count, so the view model is called only when focus
    // moves between "no field" and "some field", not on every focus change between fields.
    LaunchedEffect(focusCount > 0) { viewModel.setScannerTextInputMode(focusCount > 0) }
    // Runs when the page leaves composition, so the scanner returns to normal mode even if a field
    // still holds focus and no unfocus event arrives.
    DisposableEffect(Unit) { onDispose { viewModel.setScannerTextInputMode(false) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("散装拆分")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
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
            StepIndicator(step = step)

            // Only steps 1 to 3 exist. Any other value would show just the step indicator.
            when (step) {
                // ── Step 1: 选货品 + 搜索 ──
                1 -> {
                    // Picking a product clears its price, cost and custom parts, but keeps the
                    // split mode, weight and piece-count inputs from the previous product.
                    Step1Search(
                        searchText = searchText, onSearchTextChange = { searchText = it },
                        onClear = { searchText = "" }, searching = uiState.remoteSearching,
                        filteredProducts = filteredProducts,
                        selectedProduct = selectedProduct, onFieldFocusChange = onFieldFocusChange,
                        onProductSelected = { p ->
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
                    // Every numeric input keeps only digits and '.', so signs, commas and spaces
                    // are discarded as they are typed. The piece count keeps digits only.
                    WeightConsumer(viewModel.weightState) { weight ->
                        Step2Content(
                            selectedProduct = selectedProduct, weightKg = weight.weightKg,
                            splitMode = splitMode, onSplitModeChange = { splitMode = it },
                            totalWeightText = totalWeightText, onTotalWeightChange = { totalWeightText = it.filter { c -> c.isDigit() || c == '.' } },
                            numPiecesText = numPiecesText, onNumPiecesChange = { numPiecesText = it.filter { c -> c.isDigit() } },
                            weightPerText = weightPerText, onWeightPerChange = { weightPerText = it.filter { c -> c.isDigit() || c == '.' } },
                            unitPriceText = unitPriceText, onUnitPriceChange = { unitPriceText = it.filter { c -> c.isDigit() || c == '.' } },
                            unitCostText = unitCostText, onUnitCostChange = { unitCostText = it.filter { c -> c.isDigit() || c == '.' } },
                            totalCostText = totalCostText, onTotalCostChange = { totalCostText = it.filter { c -> c.isDigit() || c == '.' } },
                            costAllocMode = costAllocMode, onCostAllocModeChange = { costAllocMode = it },
                            customParts = customParts, onCustomPartsChange = { customParts = it },
                            onFieldFocusChange = onFieldFocusChange,
                            productionDate = productionDate, onShowDatePicker = { showDatePicker = true },
                            batchNumber = batchNumber, onBatchNumberChange = { batchNumber = it },
                            onPiecesReady = { newPieces ->
                                pieces = newPieces
                                step = 3
                            },
                            onBack = { step = 1 }
                        )
                    }
                }

                // ── Step 3: 标签预览 + 打印 ──
                3 -> {
                    // Starting a new product resets the step 1 and step 2 inputs and the save
                    // result. Split mode, cost allocation mode, production date, batch number and
                    // the last print message carry over.
                    Step3Preview(
                        pieces = pieces, isPrinting = isPrinting,
                        printResult = printResult, saveResult = saveResult,
                        isSaving = isSaving, productionDate = productionDate,
                        onPrintAll = { toPrint ->
                            labelPrinterService?.let { service ->
                                isPrinting = true
                                printResult = "正在打印全部标签..."
                                // The busy flag and status text are set before the call, and the
                                // callback is the only place that clears isPrinting. With no
                                // printer service, the tap does nothing and no state changes.
                                service.printLabels(toPrint, productionDate) { result ->
                                    printResult = result.fold(onSuccess = { "已发送 ${toPrint.size} 张标签到打印机" }, onFailure = { "打印失败: ${it.message}" })
                                    isPrinting = false
                                }
                            }
                        },
                        onPrintSingle = { piece ->
                            labelPrinterService?.let { service ->
                                isPrinting = true; printResult = "正在打印标签..."
                                // A single label goes through the same list-based call as a batch
                                // print.
                                service.printLabels(listOf(piece), productionDate) { result ->
                                    printResult = result.fold(onSuccess = { "已发送 1 张标签" }, onFailure = { "打印失败: ${it.message}" })
                                    isPrinting = false
                                }
                            }
                        },
                        onSavePack = {
                            scope.launch {
                                isSaving = true
                                // Saves the product and pieces as they are when the coroutine
                                // runs. The returned message is shown as is.
                                saveResult = viewModel.saveSplit(selectedProduct, pieces)
                                isSaving = false
                            }
                        },
                        onBack = { step = 2 },
                        onBackToProduct = {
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

    if (showDatePicker) {
        // Created inside the if, so each opening starts with no selection instead of the current
        // production date.
        val ds = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    ds.selectedDateMillis?.let {
                        // With no date picked, confirming closes the dialog and leaves the
                        // production date unchanged.
                        productionDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it))
                    }
                    showDatePicker = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("取消") }
            }
        ) {
            DatePicker(state = ds)
        }
    }
}
