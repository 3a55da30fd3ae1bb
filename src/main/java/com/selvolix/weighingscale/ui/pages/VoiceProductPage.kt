/*
 * Builds a screen where free text describing a product is sent for parsing, the parsed fields are
 * reviewed and edited, and creation is confirmed, with recent entries listed below.
 * VoiceProductPage collects the view model's state and passes plain values and callbacks down, so
 * the view model holds the voice text, the parse result, the busy flags and the history. Edits go
 * back through updateVoiceText, parsing through parseVoice, and creation through confirmCreate,
 * both of the latter with the same branch id. The result card appears only after a parse has
 * produced a result, so confirming always follows parsing. ParseResultCard keeps local editable
 * copies of the parsed fields, and units are chosen from a fixed list through a read-only picker
 * that opens a dialog.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvolix.weighingscale.service.ParsedProduct
import com.selvolix.weighingscale.service.VoiceParseResult
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSize

/**
 * branchId is captured here and passed unchanged to both parseVoice and confirmCreate, so a parse
 * and its confirmation always target the same branch; the default view model comes from
 * viewModel(), scoped to the current ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceProductPage(
    onBack: () -> Unit,
    branchId: String,
    viewModel: VoiceProductViewModel = viewModel(),
) {
    // collectAsState turns the view model's flow into Compose state, so each new state value
    // recomposes the whole page.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("") }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = PosColor.brand,
                        navigationIconContentColor = PosColor.white,
                        titleContentColor = PosColor.white,
                    ),
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The text field is hoisted: it shows state.voiceText and each keystroke goes through
            // updateVoiceText, so the field only changes once the view model writes the new text
            // back into its state.
            VoiceInputSection(
                voiceText = state.voiceText,
                onTextChange = { viewModel.updateVoiceText(it) },
                onParse = { viewModel.parseVoice(it, branchId) },
                isLoading = state.isParsing,
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The result card exists only while parseResult is non-null; its confirm callback adds
            // the page's branchId to the four edited fields before calling the view model.
            state.parseResult?.let { result ->
                ParseResultCard(
                    result = result,
                    onConfirm = { name, price, unit, category ->
                        viewModel.confirmCreate(branchId, name, price, unit, category)
                    },
                    isConfirming = state.isConfirming,
                    confirmed = state.confirmed,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            QuickTipsCard()

            Spacer(modifier = Modifier.height(16.dp))

            // The header and list are skipped entirely for an empty history, so no empty section
            // is drawn.
            if (state.history.isNotEmpty()) {
                Text(
                    "最近建品",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Each history entry is rendered by HistoryItem in the order the state list holds
                // them.
                LazyColumn { items(state.history) { log -> HistoryItem(log) } }
            }
        }
    }
}

/**
 * Stateless: it shows the text it is given and reports edits and parse requests upward, keeping no
 * text of its own.
 */
@Composable
fun VoiceInputSection(
    voiceText: String,
    onTextChange: (String) -> Unit,
    onParse: (String) -> Unit,
    isLoading: Boolean,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.md),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "语音输入商品信息",
                color = PosColor.brand,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = voiceText,
                onValueChange = onTextChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("") },
                leadingIcon = { Icon(Icons.Default.Mic, contentDescription = null) },
                keyboardOptions = KeyboardOptions.Default,
                minLines = 2,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Parsing is blocked for blank text and while a parse is running; for example "   "
            // keeps the button disabled, and a second tap cannot start an overlapping parse
            // because isParsing disables it.
            Button(
                onClick = { onParse(voiceText) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(PosSize.touchMin),
                enabled = voiceText.isNotBlank() && !isLoading,
                shape = RoundedCornerShape(PosRadius.sm),
                colors = ButtonDefaults.buttonColors(containerColor = PosColor.brand),
            ) { Text("") }
        }
    }
}

@Composable
fun ParseResultCard(
    result: VoiceParseResult,
    onConfirm: (String, Double, String, String) -> Unit,
    isConfirming: Boolean,
    confirmed: Boolean,
) {
    // The remember calls have no keys, so these fields are seeded only when the card first enters
    // composition, and later result values do not overwrite them while the card stays on screen. A
    // missing product or field falls back to an empty name or price, unit 斤 and category 散称; a
    // parsed price of 12.5 seeds the text "12.5".
    val product: ParsedProduct? = result.parsed
    var editName by remember { mutableStateOf(product?.name ?: "") }
    var editPrice by remember { mutableStateOf(product?.price?.toString() ?: "") }
    var editUnit by remember { mutableStateOf(product?.unit ?: "斤") }
    var editCategory by remember { mutableStateOf(product?.category ?: "散称") }

    // The background switches from the warning tint to the success tint once confirmed becomes
    // true, which gives visible feedback alongside the success message.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.md),
        colors =
            CardDefaults.cardColors(
                containerColor = if (confirmed) PosColor.successSoft else PosColor.warningSoft,
            ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.Default.AutoAwesome,
                    contentDescription = null,
                    tint = PosColor.warningDark,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The confidence value is inserted as-is through the string template, without
                // rounding or formatting.
                Text(
                    "AI解析结果 (置信度: ${result.confidence})",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // There are three outcomes: once confirmed, only the success message shows; otherwise
            // a non-null product shows the editors; with no product, only the header row is drawn
            // and nothing can be confirmed.
            if (confirmed) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    "✅ 商品已创建成功！",
                    color = PosColor.successDark,
                    fontWeight = FontWeight.Bold,
                )
            } else if (product != null) {
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = editName,
                    onValueChange = { editName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("") },
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedTextField(
                        value = editPrice,
                        onValueChange = { editPrice = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // The unit comes only from the fixed list through the picker, which stops
                    // opening while a confirmation is in progress; the text fields beside it stay
                    // editable.
                    VoicePickerField(
                        label = "单位",
                        value = editUnit,
                        options = VOICE_UNITS,
                        onPick = { editUnit = it },
                        modifier = Modifier.weight(1f),
                        enabled = !isConfirming,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = editCategory,
                    onValueChange = { editCategory = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("") },
                )
                Spacer(modifier = Modifier.height(12.dp))
                // A comma decimal is read as a point, and confirming stays disabled while the price
                // text does not parse. For example, "12.5" or "12,5" sends 12.5, while "" cannot be sent.
                Button(
                    onClick = { onConfirm(editName, editPrice.replace(',', '.').toDoubleOrNull() ?: 0.0, editUnit, editCategory) },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(PosSize.touchMin),
                    enabled = editName.isNotBlank() && editPrice.replace(',', '.').toDoubleOrNull() != null && !isConfirming,
                    shape = RoundedCornerShape(PosRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = PosColor.successDark),
                ) { Text("") }
            }
        }
    }
}

@Composable
fun QuickTipsCard() {
    // A fixed tips card with a static text body and no inputs or callbacks.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.sm),
        colors = CardDefaults.cardColors(containerColor = PosColor.bg100),
    ) {
        Text(
            "\n\n\n",
            modifier = Modifier.padding(16.dp),
        )
    }
}

/**
 * Only a status exactly equal to "success" gets the check icon and success tint; any other value,
 * including a different letter case, shows the error icon in the danger colour.
 */
@Composable
fun HistoryItem(log: VoiceLogItem) {
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        shape = RoundedCornerShape(PosRadius.sm),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                if (log.status == "success") Icons.Default.CheckCircle else Icons.Default.Error,
                contentDescription = null,
                tint = if (log.status == "success") PosColor.success else PosColor.danger,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(log.rawText, fontWeight = FontWeight.Medium)
                // Builds the summary line from name, price and unit; for example price 3.5 with
                // unit kg ends in "3.5元/kg", and the price uses the default string conversion of
                // its type.
                Text(
                    "${log.productName} · ${log.price}元/${log.unit}",
                    color = PosColor.ink500,
                    fontSize = 12.sp,
                )
            }
            // The time is shown exactly as the string stored on the log entry, with no parsing or
            // formatting.
            Text(log.time, color = PosColor.ink500, fontSize = 11.sp)
        }
    }
}

// ─── 选择器 ───
private val VOICE_UNITS = listOf("斤","kg","克","千克","两","件","袋","包","个","盒","瓶","罐","桶","箱","条","份","提","板","排","组","套","卷","张","把","支")

// 只读输入框，点击后弹出列表对话框选择
@Composable
private fun VoicePickerField(
    label: String,
    value: String,
    options: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Each picker instance owns its own open flag, so two pickers on one screen open their dialogs
    // independently.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // The field is disabled so that it takes no focus, shows no keyboard and ignores edits,
        // hence the no-op onValueChange; the disabled colours are overridden so it still reads as
        // a normal field instead of looking greyed out.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            readOnly = true,
            label = { androidx.compose.material3.Text(label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            singleLine = true,
            colors =
                OutlinedTextFieldDefaults.colors(
                    disabledTextColor = PosColor.ink900,
                    disabledBorderColor = PosColor.line300,
                    disabledTrailingIconColor = PosColor.ink500,
                    disabledLabelColor = PosColor.ink500,
                ),
        )
        // A disabled text field does not react to taps, so this transparent box, sized to the
        // field and drawn on top of it, catches the click instead. Passing enabled to clickable
        // means the dialog cannot be opened while the caller disables the picker.
        Box(modifier = Modifier.matchParentSize().clickable(enabled = enabled) { open = true })
    }
    // Dismissing the dialog or pressing its close button only hides it, so the current value stays
    // unchanged unless an option is picked.
    if (open) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { androidx.compose.material3.TextButton(onClick = { open = false }) { androidx.compose.material3.Text("关闭") } },
            title = { androidx.compose.material3.Text("选择$label", fontSize = 16.sp) },
            text = {
                androidx.compose.foundation.lazy.LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                ) {
                    // Picking an option reports it through onPick and then closes the dialog in
                    // the same click. The list is capped at 320 dp tall and scrolls beyond that,
                    // so all 25 entries in VOICE_UNITS stay reachable.
                    items(options) { option ->
                        androidx.compose.material3.TextButton(
                            onClick = { onPick(option); open = false },
                        ) { androidx.compose.material3.Text(option) }
                    }
                }
            },
        )
    }
}
