/*
 * Builds the body of the label-template editor dialog: a fixed header, a scrolling middle area and
 * a fixed footer stacked in one column. The middle area is a row with an input panel on the left
 * and a live preview on the right. Every control writes straight into the MutableState holders the
 * caller passes in, and the preview reads those same holders, so any edit recomposes the preview
 * at once. No local copy is kept: the caller owns all editing state. The footer receives the same
 * holders plus the original template and hands them to SaveTemplateAction, whose returned handler
 * becomes the save button's click action.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.BarcodeType
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 标签模板编辑对话框内容
 */
@Composable
internal fun ColumnScope.LabelTemplateEditorDialogContent(
    template: LabelTemplate,
    isNew: Boolean,
    nameState: MutableState<String>,
    showNameError: MutableState<Boolean>,
    selectedPreset: MutableState<Int>,
    width: MutableIntState,
    height: MutableIntState,
    isCustomSize: MutableState<Boolean>,
    printDirection: MutableIntState,
    showProductName: MutableState<Boolean>,
    showPrice: MutableState<Boolean>,
    showMemberPrice: MutableState<Boolean>,
    showUnit: MutableState<Boolean>,
    showWeight: MutableState<Boolean>,
    showBarcode: MutableState<Boolean>,
    showProductionDate: MutableState<Boolean>,
    showExpiryDate: MutableState<Boolean>,
    barcodeType: MutableState<BarcodeType>,
    priceFontSize: MutableIntState,
    isDefault: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onSave: (LabelTemplate) -> Unit
) {
    // The outer column fills the dialog. Only the middle child takes a weight, so the header and
    // footer keep their natural height and stay put while the middle scrolls.
    Column(modifier = Modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primaryContainer) {
            // The title switches between create and edit wording from isNew; the close icon calls
            // the same onDismiss as the footer's cancel button.
            HeaderContent(onDismiss, isNew)
        }
        // weight(1f) gives this column whatever height the header and footer leave. verticalScroll
        // then lets the long property list overflow inside that space without pushing the footer
        // off screen.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // The two panes share the width in a 1 : 0.85 ratio, so the properties get about 54%
            // and the preview about 46%.
            Row(modifier = Modifier.fillMaxWidth()) {
                // Left: Property panel
                Column(
                    modifier = Modifier.weight(1f).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("基本信息", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)

                    // Any keystroke clears showNameError, so the red state and its message stay up
                    // only until the user edits the name again. When there is no error,
                    // supportingText is null, so no helper line is reserved.
                    OutlinedTextField(
                        value = nameState.value,
                        onValueChange = {
                            nameState.value = it
                            showNameError.value = false
                        },
                        label = { Text("模板名称 (必填)") },
                        isError = showNameError.value,
                        supportingText = if (showNameError.value) {
                            { Text("模板名称不能为空") }
                        } else null,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // 紧凑排列：尺寸预设 + 宽×高 + 方向 + 字段开关
                    Text("标签尺寸", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)

                    // Preset sizes — 全部一行显示
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip is drawn per entry, and selection is matched by list index.
                        // Tapping a chip copies its width and height into the shared states and
                        // clears isCustomSize. An entry whose width is not positive is labelled as
                        // custom instead of showing its numbers.
                        PRESET_SIZES.forEachIndexed { i, size ->
                            FilterChip(
                                selected = selectedPreset.value == i,
                                onClick = {
                                    selectedPreset.value = i
                                    width.value = size.width
                                    height.value = size.height
                                    isCustomSize.value = false
                                },
                                label = {
                                    Text(
                                        if (size.width > 0) "${size.width}×${size.height}" else "自定义",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }

                    // Width x Height - 一行排列
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A single weight(1f) modifier is reused by both fields, so they split the
                        // free row space equally around the "×" sign.
                        val thinNumericModifier = Modifier.weight(1f)
                        // Input that is not an integer, including an empty field, leaves the
                        // previous width in place. For example, typing "6a" after "60" keeps 60.
                        // Every edit, even a rejected one, sets selectedPreset to -1 so that no
                        // preset chip stays highlighted, and marks the size as custom.
                        OutlinedTextField(
                            value = width.value.toString(),
                            onValueChange = { width.value = it.toIntOrNull() ?: width.value; selectedPreset.value = -1; isCustomSize.value = true },
                            label = { Text("宽 (mm)") },
                            modifier = thinNumericModifier,
                            singleLine = true
                        )
                        Text("×", fontSize = 18.sp, color = PosColor.ink500)
                        // The height field follows the same rule as the width field: a non-integer
                        // edit keeps the old value but still switches to custom size.
                        OutlinedTextField(
                            value = height.value.toString(),
                            onValueChange = { height.value = it.toIntOrNull() ?: height.value; selectedPreset.value = -1; isCustomSize.value = true },
                            label = { Text("高 (mm)") },
                            modifier = thinNumericModifier,
                            singleLine = true
                        )
                    }

                    // Print Direction
                    Text("打印方向", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    // printDirection is an integer code. The labels show 0 as portrait and 1 as
                    // landscape; any other value leaves both chips unselected.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each chip only assigns its code, so selection is exclusive because just
                        // one value can match at a time.
                        FilterChip(
                            selected = printDirection.value == 0,
                            onClick = { printDirection.value = 0 },
                            label = { Text("纵向(竖排)", style = MaterialTheme.typography.bodySmall) }
                        )
                        FilterChip(
                            selected = printDirection.value == 1,
                            onClick = { printDirection.value = 1 },
                            label = { Text("横向(横排)", style = MaterialTheme.typography.bodySmall) }
                        )
                    }

                    // The switches below drive both the preview and, through the footer, the saved
                    // template.
                    Text("显示字段", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    // 字段开关 — 彩色指示条，一行一个
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Each switch shows a coloured marker. The trailing lambda writes the new
                        // checked value back into the matching state.
                        FieldSwitch("品名", showProductName.value, PosColor.success) { showProductName.value = it }
                        FieldSwitch("零售价", showPrice.value, PosColor.danger) { showPrice.value = it }
                        FieldSwitch("会员价", showMemberPrice.value, PosColor.warning) { showMemberPrice.value = it }
                        FieldSwitch("单位", showUnit.value, PosColor.info) { showUnit.value = it }
                        FieldSwitch("重量", showWeight.value, PosColor.accent) { showWeight.value = it }
                        // The barcode switch uses the neutral ink colour rather than a status
                        // colour.
                        FieldSwitch("条码", showBarcode.value, PosColor.ink500) { showBarcode.value = it }     // 灰色
                        FieldSwitch("生产日期", showProductionDate.value, PosColor.teal) { showProductionDate.value = it }
                        FieldSwitch("保质期", showExpiryDate.value, PosColor.warningDark) { showExpiryDate.value = it }
                    }

                    // Barcode type
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("条码类型:", fontSize = 13.sp)
                        // One chip is drawn per BarcodeType constant, in declaration order,
                        // labelled with the constant's name. Only the chip equal to the current
                        // value shows as selected.
                        BarcodeType.entries.forEach { type ->
                            FilterChip(
                                selected = barcodeType.value == type,
                                onClick = { barcodeType.value = type },
                                label = { Text(type.name, style = MaterialTheme.typography.bodySmall) }
                            )
                        }
                    }

                    // Price font size (1=小, 2=中, 3=大)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("价格字号: ", fontSize = 13.sp)
                        // Sizes are stored as 1, 2 and 3. A stored value outside that range
                        // selects no chip, although the preview still renders it at the small
                        // multiplier.
                        listOf(1 to "小", 2 to "中", 3 to "大").forEach { (size, label) ->
                            FilterChip(
                                selected = priceFontSize.value == size,
                                onClick = { priceFontSize.value = size },
                                label = { Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 1) },
                                modifier = Modifier.padding(end = 4.dp)
                            )
                        }
                    }

                    // Set default
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { isDefault.value = !isDefault.value },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("设为默认模板", fontSize = 13.sp)
                        Switch(checked = isDefault.value, onCheckedChange = { isDefault.value = it })
                    }

                    // The spacer adds bottom breathing room so the last row is not flush against
                    // the footer when scrolled to the end.
                    Spacer(Modifier.height(8.dp))
                }
                // Right: Preview — compact
                Column(
                    modifier = Modifier.weight(0.85f).fillMaxHeight().padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Everything in this column is read-only and reflects the shared states only.
                    Text("预览效果", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(8.dp))
                    // Preview card — sized proportionally to actual label mm dimensions
                    // Scale: 3x for screen readability within the dialog
                    val labelW = (width.value * 3).dp
                    // Each millimetre is drawn as 3 dp before the bounds are applied. For example,
                    // a 40×30 label becomes 120×90 dp.
                    val labelH = (height.value * 3).dp
                    // The scaled size is clamped to 100–260 dp wide and 80–160 dp high. So 60×40
                    // mm shows at its true 180×120 dp, 100×80 mm is capped at 260×160 dp, and
                    // 20×20 mm is raised to 100×80 dp. The preview is therefore proportional only
                    // inside those bounds.
                    Surface(
                        modifier = Modifier
                            .width(labelW.coerceIn(100.dp, 260.dp))
                            .height(labelH.coerceIn(80.dp, 160.dp)),
                        shape = RoundedCornerShape(4.dp),
                        color = PosColor.white,
                        shadowElevation = 4.dp,
                        border = androidx.compose.foundation.BorderStroke(1.dp, PosColor.line300)
                    ) {
                        Column(
                            modifier = Modifier.padding(6.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The multiplier scales the 32 sp base price size. Level 1 gives 22.4
                            // sp, level 2 gives 32 sp and level 3 gives 44.8 sp, and unknown
                            // levels fall back to 22.4 sp.
                            val fontMul = when (priceFontSize.value) { 1 -> 0.7f; 2 -> 1.0f; 3 -> 1.4f; else -> 0.7f }
                            // Each block below is drawn only when its switch is on. The shown
                            // name, price, weight and barcode are fixed sample values, not real
                            // product data.
                            if (showProductName.value) {
                                Text("苹果", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = PosColor.ink900, maxLines = 1)
                            }
                            if (showPrice.value) {
                                // The explicit fontSize overrides the size in the titleMedium
                                // style, so only the multiplier decides the price height.
                                Text("¥5.61", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, color = PosColor.danger, maxLines = 1, fontSize = (32 * fontMul).sp)
                            }
                            if (showMemberPrice.value) {
                                Text("会员价 ¥5.00", style = MaterialTheme.typography.bodySmall, color = PosColor.warning, maxLines = 1)
                            }
                            // Weight and unit share one row, so turning off the weight leaves "
                            // kg" on its own, and turning off both leaves an empty row.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (showWeight.value) Text("0.850", style = MaterialTheme.typography.bodySmall, color = PosColor.info, fontWeight = FontWeight.Bold)
                                if (showUnit.value) Text(" kg", style = MaterialTheme.typography.bodySmall, color = PosColor.info)
                            }
                            // The spacer sits inside the condition, so no gap is added when the
                            // barcode is hidden.
                            if (showBarcode.value) {
                                Spacer(Modifier.height(6.dp))
                                // Barcode — 居中显示
                                Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                                    Text("6901234567890", style = MaterialTheme.typography.bodySmall, color = PosColor.ink900, maxLines = 1)
                                }
                            }
                            // Production Date
                            if (showProductionDate.value) {
                                // The date fields use fixed sample text and the secondary text
                                // colour. maxLines = 1 stops them wrapping on narrow previews.
                                Text("生产日期: 2026-07-09",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PosColor.textSecondary,
                                    maxLines = 1)
                            }
                            // Expiry Date
                            if (showExpiryDate.value) {
                                Text("保质截: 2026-07-16",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PosColor.textSecondary,
                                    maxLines = 1)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // This caption shows the raw millimetre values, not the clamped preview size.
                    // That lets the user see the true size even when the card hits its limits.
                    Text("尺寸: ${width.value}×${height.value}mm", color = PosColor.ink500, fontSize = 12.sp)
                    // Only three of the eight fields are summarised here. With name and barcode on
                    // and price off, the caption reads "品名 + 条码".
                    val enabledFields = listOfNotNull(
                        if (showProductName.value) "品名" else null,
                        if (showPrice.value) "价格" else null,
                        if (showBarcode.value) "条码" else null
                    ).joinToString(" + ")
                    // When none of the three summarised fields is on, the joined string is empty
                    // and the placeholder text is shown instead.
                    Text("${enabledFields.ifEmpty { "无字段" }}", color = PosColor.ink500, fontSize = 11.sp)
                }
            }
        }
        // Footer — always visible at bottom
        Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
            // The footer is placed outside the scrolling column, so the save and cancel buttons
            // stay visible. Name and error state are passed as holders so that saving can both
            // read the name and raise the error flag.
            FooterContent(isNew, onDismiss, template, onSave, nameState, showNameError,
                isDefault, width, height, showProductName, showPrice, showMemberPrice,
                showUnit, showWeight, showBarcode, showProductionDate, showExpiryDate,
                priceFontSize, printDirection, barcodeType)
        }
    }
}

/** 编辑器顶栏：标题（新建/编辑）与关闭按钮 */
@Composable
internal fun HeaderContent(onDismiss: () -> Unit, isNew: Boolean, kind: String = "标签") {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // kind defaults to the label wording, and the same header can title other template kinds
        // by passing another word.
        Text(if (isNew) "新建${kind}模板" else "编辑${kind}模板", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Closing runs only the caller's onDismiss; this header does not reset any state.
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭") }
    }
}

/** 编辑器底栏：取消 / 保存（保存经 SaveTemplateAction 校验名称并生成模板） */
@Composable
internal fun FooterContent(
    isNew: Boolean,
    onDismiss: () -> Unit,
    template: LabelTemplate,
    onSave: (LabelTemplate) -> Unit,
    nameState: MutableState<String>,
    showNameError: MutableState<Boolean>,
    isDefault: MutableState<Boolean>,
    width: MutableIntState,
    height: MutableIntState,
    showProductName: MutableState<Boolean>,
    showPrice: MutableState<Boolean>,
    showMemberPrice: MutableState<Boolean>,
    showUnit: MutableState<Boolean>,
    showWeight: MutableState<Boolean>,
    showBarcode: MutableState<Boolean>,
    showProductionDate: MutableState<Boolean>,
    showExpiryDate: MutableState<Boolean>,
    priceFontSize: MutableIntState,
    printDirection: MutableIntState,
    barcodeType: MutableState<BarcodeType>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
        // Cancel only dismisses. Edits already written into the shared states are left for the
        // caller to discard or keep.
        TextButton(onClick = onDismiss) { Text("取消") }
        Spacer(Modifier.width(12.dp))
        // SaveTemplateAction is called during composition, and its return value becomes the click
        // handler. Because the state holders themselves are passed rather than their current
        // values, the handler can read the latest edits when the button is tapped. The button text
        // follows isNew, the same flag that sets the header title.
        Button(onClick = SaveTemplateAction(
            template, nameState, showNameError, isDefault, width, height, showProductName, showPrice,
            showMemberPrice, showUnit, showWeight, showBarcode, showProductionDate, showExpiryDate,
            priceFontSize, printDirection, barcodeType, onSave
        )) { Text(if (isNew) "创建" else "保存") }
    }
}
