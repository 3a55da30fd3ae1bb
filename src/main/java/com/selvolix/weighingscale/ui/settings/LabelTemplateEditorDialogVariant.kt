/*
 * Shows a dialog that edits a copy of a given LabelTemplate. Each editable property lives in its
 * own remembered state, seeded from the template, and the save button passes template.copy with
 * those values to onSave once the name is not blank. Inputs in a scrolling column write those
 * states directly, several of them through helper composables that take the current value and a
 * callback. An embedded LabelPreviewView rebuilds a template from the same states whenever they
 * change and draws it with sample item, shop name and date data, so the preview follows edits
 * before anything is saved. Print direction is stored as an int and converted to and from the
 * selector's form.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.util.LabelSampleData

/**
 * isNew affects only the cancel button's colour. Creating and editing both start from the
 * caller-supplied template, and every property not named in the copy call at save keeps the
 * template's value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LabelTemplateEditorDialog(
    template: LabelTemplate,
    isNew: Boolean,
    onDismiss: () -> Unit,
    onSave: (LabelTemplate) -> Unit
) {
    // Each state is seeded once from template; remember has no key, so passing a different
    // template to a dialog already on screen does not reset these values.
    var nameState by remember { mutableStateOf(template.name) }
    var showNameErrorState by remember { mutableStateOf(false) }
    var isDefaultState by remember { mutableStateOf(template.isDefault) }
    var widthState by remember { mutableIntStateOf(template.labelWidthMm) }
    var heightState by remember { mutableIntStateOf(template.labelHeightMm) }
    var showProductNameState by remember { mutableStateOf(template.showProductName) }
    var showPriceState by remember { mutableStateOf(template.showPrice) }
    var showMemberPriceState by remember { mutableStateOf(template.showMemberPrice) }
    var showUnitState by remember { mutableStateOf(template.showUnit) }
    var showWeightState by remember { mutableStateOf(template.showWeight) }
    var showBarcodeState by remember { mutableStateOf(template.showBarcode) }
    var showProductionDateState by remember { mutableStateOf(template.showProductionDate) }
    var showExpiryDateState by remember { mutableStateOf(template.showExpiryDate) }
    // In this editor the price font size is set by a slider over 6..14 and by chips at 10, 12 and
    // 14.
    var priceFontSizeState by remember { mutableIntStateOf(template.priceFontSize) }
    var printDirectionState by remember { mutableIntStateOf(template.printDirection) }
    var barcodeTypeState by remember { mutableStateOf(template.barcodeType) }

    // Recomputed only when the int changes; the selector works with the converted value while the
    // stored form stays an int.
    val printDirection = remember(printDirectionState) { intToPrintDirection(printDirectionState) }

    // usePlatformDefaultWidth = false lets the surface use 90% of the window width instead of the
    // platform dialog width; a back press or an outside tap calls onDismiss, and nothing is saved.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // wrapContentHeight sizes the surface to its content, so a short form does not leave empty
        // space.
        Surface(modifier = Modifier.fillMaxWidth(0.9f).wrapContentHeight(), shape = RoundedCornerShape(16.dp)) {
            Column {
                // The buttons sit above the form and outside the scrolling column, so they stay
                // reachable at any scroll position.
                Row(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When editing an existing template, the cancel button uses the theme's error
                    // colour; both branches only call onDismiss.
                    if (!isNew) {
                        TextButton(
                            onClick = onDismiss,
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) { Text("\u53D6\u6D88") }
                    } else {
                        TextButton(onClick = onDismiss) { Text("\u53D6\u6D88") }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // Keyed on template and onSave, so the lambda is rebuilt when either changes.
                    // The delegated vars are captured as their state holders, so a press reads the
                    // latest edits rather than the values from when the lambda was made.
                    val saveAction = remember(template, onSave) {
                        {
                            // A blank or whitespace-only name sets the error flag and skips
                            // onSave; a valid name is saved as typed, without trimming, so ' A '
                            // stays ' A '.
                            if (nameState.isBlank()) {
                                showNameErrorState = true
                            } else {
                                // onDismiss is not called here, so whether the dialog closes after
                                // saving is up to the caller.
                                onSave(
                                    template.copy(
                                        name = nameState, isDefault = isDefaultState,
                                        showProductName = showProductNameState,
                                        showPrice = showPriceState,
                                        showMemberPrice = showMemberPriceState,
                                        showUnit = showUnitState,
                                        showWeight = showWeightState,
                                        showBarcode = showBarcodeState,
                                        showProductionDate = showProductionDateState,
                                        showExpiryDate = showExpiryDateState,
                                        labelWidthMm = widthState,
                                        labelHeightMm = heightState,
                                        priceFontSize = priceFontSizeState,
                                        printDirection = printDirectionState,
                                        barcodeType = barcodeTypeState
                                    )
                                )
                            }
                        }
                    }
                    Button(onClick = saveAction) {
                        Text("\u4FDD\u5B58")
                    }
                }
                // verticalScroll comes before padding, so the padding lies inside the scrolled
                // content and moves with it.
                Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text("\u6A21\u677F\u540D\u7A0B", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.height(4.dp))
                    // Any edit clears the error flag, so the error text below disappears on the
                    // first keystroke after a failed save.
                    OutlinedTextField(
                        value = nameState,
                        onValueChange = { nameState = it; showNameErrorState = false },
                        label = { Text("\u8BF7\u5B57\u540D\u7A0B") },
                        isError = showNameErrorState,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Shown only after a save attempt with a blank name, as plain text under the
                    // field.
                    if (showNameErrorState) {
                        Text("\u8BF7\u5B57\u540D\u7A0B", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // ── Label Dimensions ──
                    Text("\u6A19\u7C3B\u5C3A\u5BF8", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // Text that does not parse keeps the previous width, so emptying the field
                        // puts the last number back; e.g. deleting both digits of 40 leaves 40.
                        OutlinedTextField(
                            value = widthState.toString(),
                            onValueChange = { value: String -> widthState = value.toIntOrNull() ?: widthState },
                            label = { Text("\u5BEC (mm)") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        Text("\u00D7", style = MaterialTheme.typography.titleMedium)
                        Spacer(modifier = Modifier.width(16.dp))
                        // Same fallback as the width field: unparsable text leaves heightState
                        // unchanged.
                        OutlinedTextField(
                            value = heightState.toString(),
                            onValueChange = { value: String -> heightState = value.toIntOrNull() ?: heightState },
                            label = { Text("\u9AD8 (mm)") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Each preset is a label paired with a (width, height) in mm. PresetRow gets
                    // the current size, and its callbacks write the same states as the text
                    // fields, so a chosen preset and the typed numbers cannot drift apart.
                    PresetRow(
                        presets = listOf("50\u00D730" to(50 to 30), "40\u00D730" to(40 to 30), "60\u00D740" to(60 to 40)),
                        activeWidth = widthState,
                        activeHeight = heightState,
                        onWidthChange = { width: Int -> widthState = width },
                        onHeightChange = { height: Int -> heightState = height }
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    SectionLabel("\u5370\u5237\u65B9\u5411")
                    // The selector receives the converted direction, and its choice is converted
                    // back before storing, so printDirectionState stays the only stored form.
                    PrintDirectionSelector(
                        selectedDirection = printDirection,
                        onDirectionChange = { printDirectionState = printDirectionToInt(it) }
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // ── Content Fields ──
                    SectionLabel("\u5185\u5BB9\u5B57\u6BB5")
                    Spacer(modifier = Modifier.height(8.dp))
                    // Each ToggleRow gets one flag's current value and writes back only that
                    // flag's state.
                    ToggleRow("\u5546\u54C1\u540D\u7A0B", showProductNameState) { showProductNameState = it }
                    ToggleRow("\u521D\u638C\u4EF7\u683C", showPriceState) { showPriceState = it }
                    ToggleRow("\u4F1A\u5458\u4EF7", showMemberPriceState) { showMemberPriceState = it }
                    ToggleRow("\u600D\u8458\u9053\u4F4D", showUnitState) { showUnitState = it }
                    ToggleRow("\u91CD\u91CF", showWeightState) { showWeightState = it }
                    ToggleRow("\u6648\u81F4\u50CF\u7CFB", showBarcodeState) { showBarcodeState = it }

                    Spacer(modifier = Modifier.height(4.dp))

                    SectionLabel("\u65E5\u671F\u5B57\u6BB5")
                    Spacer(modifier = Modifier.height(8.dp))
                    // The date toggles follow the same pattern and feed showProductionDate and
                    // showExpiryDate.
                    ToggleRow("\u555F\u53EF\u65E5\u671F", showProductionDateState) { showProductionDateState = it }
                    ToggleRow("\u6709\u6548\u65E5\u671F", showExpiryDateState) { showExpiryDateState = it }

                    Spacer(modifier = Modifier.height(8.dp))

                    // ── Font Size Slider ──
                    SectionLabel("\u5B57\u4F53\u5927\u5C0F")
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        Text("\u5C0F", style = MaterialTheme.typography.labelSmall)
                        // valueRange 6..14 with steps = 7 gives nine stops one unit apart, so
                        // every position is a whole number and toInt() loses nothing; e.g. the
                        // fourth stop is 9.0 and stores 9.
                        Slider(
                            value = priceFontSizeState.toFloat(),
                            onValueChange = { value: Float -> priceFontSizeState = value.toInt() },
                            valueRange = 6f..14f,
                            steps = 7,
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                        )
                        Text("\u5927", style = MaterialTheme.typography.labelSmall)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // The chips pass a fixed size and the current value and share the slider's
                        // state, so setting 12 moves the slider to its seventh stop.
                        FontSizePresetChip(10, "\u5C0F", priceFontSizeState) { priceFontSizeState = it }
                        FontSizePresetChip(12, "\u4E2D", priceFontSizeState) { priceFontSizeState = it }
                        FontSizePresetChip(14, "\u5927", priceFontSizeState) { priceFontSizeState = it }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // ── Barcode Type ──
                    SectionLabel("\u6548\u4EF6\u9E54\u6846\u7E33\u863E")
                    // BarcodeTypeSelector gets the current type and writes the chosen one into
                    // barcodeTypeState, which both the save and the preview read.
                    BarcodeTypeSelector(
                        selected = barcodeTypeState,
                        onSelect = { barcodeTypeState = it }
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // ── Options ──
                    SectionLabel("\u9078\u9805")
                    // The default flag goes into the copied template on save; the preview below
                    // does not pass it.
                    ToggleRow("\u8A2D\u7232\u9810\u8A2D\u6A21\u677F", isDefaultState) { isDefaultState = it }

                    Spacer(modifier = Modifier.height(8.dp))

                    // ── Preview ──
                    SectionLabel("\u6240\u600E\u6AA2\u8A66")
                    Spacer(modifier = Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // factory builds the view once; update runs again whenever a state it
                        // reads changes, so each edit rebuilds previewTemplate and the preview
                        // follows unsaved values. Properties not passed to the constructor take
                        // LabelTemplate's defaults, and the name is left empty.
                        AndroidView(
                            factory = { context ->
                                LabelPreviewView(context)
                            },
                            update = { view ->
                                // Create preview template directly from editor state
                                val previewTemplate = LabelTemplate(
                                    name = "",
                                    labelWidthMm = widthState,
                                    labelHeightMm = heightState,
                                    showProductName = showProductNameState,
                                    showPrice = showPriceState,
                                    showMemberPrice = showMemberPriceState,
                                    showUnit = showUnitState,
                                    showWeight = showWeightState,
                                    showBarcode = showBarcodeState,
                                    showProductionDate = showProductionDateState,
                                    showExpiryDate = showExpiryDateState,
                                    priceFontSize = priceFontSizeState,
                                    printDirection = printDirectionState,
                                    barcodeType = barcodeTypeState
                                )
                                view.setLabelPreview(
                                    com.selvolix.weighingscale.util.LabelSampleData.getSampleItem(sku = "", name = "蘋果"),
                                    previewTemplate,
                                    LabelSampleData.sampleShopName,
                                    LabelSampleData.sampleDate
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}
