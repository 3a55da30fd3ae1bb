/*
 * Shows a dialog that edits a label template and hands a newly built LabelTemplate to onSave when
 * the name is not blank. The starting values come from an existing template, or from built-in
 * defaults when none is given. Every setting lives in its own remembered Compose state; the
 * widgets read and write those states directly, and only the save button turns them into a
 * template. The size can come from the preset list or from the width and height fields, and
 * selectedPreset with isCustomSize records which one was used last. FieldSwitch is the shared
 * toggle row used for the field switches and the default flag.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selvolix.weighingscale.data.model.BarcodeType
import com.selvolix.weighingscale.data.model.LabelTemplate

/** 预设尺寸（宽x高 mm） */
internal val PRESET_SIZES = listOf(
    LabelPresetSize("78×38mm", 78, 38),
    LabelPresetSize("60×40mm", 60, 40),
    LabelPresetSize("40×30mm", 40, 30),
    LabelPresetSize("32×20mm", 32, 20),
    LabelPresetSize("自定义", -1, -1)
)

/**
 * 标签模板编辑对话框
 *
 * 新建和编辑共用此对话框：
 *  - template == null → 新建模式
 *  - template != null → 编辑已有模板
 */
@Composable
fun LabelTemplateEditorDialog(
    template: LabelTemplate? = null,
    existingNames: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onSave: (LabelTemplate) -> Unit
) {
    // isNew only picks the dialog title; whether the saved template keeps an id is decided
    // separately at save time from template?.id.
    val isNew = template == null

    // ── 基本信息 ──
    var name by remember { mutableStateOf(template?.name ?: "") }

    // ── 尺寸设置 ──
    var width by remember { mutableIntStateOf(template?.width ?: 40) }
    // With no template the size starts at 40×30 mm, but the preset lookup below runs only for an
    // existing template, so no preset radio starts selected.
    var height by remember { mutableIntStateOf(template?.height ?: 30) }
    var selectedPreset by remember {
        mutableStateOf(
            template?.let {
                // indexOfFirst gives -1 when no preset has the same size; e.g. a 60×40 template
                // gives 1 and a 50×50 one gives -1. The last entry's -1×-1 can't match a template
                // with a positive size.
                PRESET_SIZES.indexOfFirst { p -> p.width == it.width && p.height == it.height }
            } ?: -1
        )
    }
    // Custom mode applies when no preset matched (-1) or when the match is the last entry; e.g.
    // selectedPreset 1 gives false and -1 gives true. Later taps and typing keep this flag in step
    // with selectedPreset.
    var isCustomSize by remember { mutableStateOf(selectedPreset == -1 || selectedPreset == PRESET_SIZES.lastIndex) }

    // ── 字段开关 ──
    var showProductName by remember { mutableStateOf(template?.showProductName ?: true) }
    // Like showProductName, every field toggle starts on when there is no template to copy from.
    var showPrice by remember { mutableStateOf(template?.showPrice ?: true) }
    var showMemberPrice by remember { mutableStateOf(template?.showMemberPrice ?: true) }
    var showUnit by remember { mutableStateOf(template?.showUnit ?: true) }
    var showWeight by remember { mutableStateOf(template?.showWeight ?: true) }
    var showBarcode by remember { mutableStateOf(template?.showBarcode ?: true) }
    var showProductionDate by remember { mutableStateOf(template?.showProductionDate ?: true) }
    var showExpiryDate by remember { mutableStateOf(template?.showExpiryDate ?: true) }

    // ── 其他设置 ──
    var barcodeType by remember { mutableStateOf(template?.barcodeType ?: BarcodeType.CODE128) }
    // Price font size is a level, 1, 2 or 3, matching the three radios further down; new templates
    // start at 2.
    var priceFontSize by remember { mutableIntStateOf(template?.priceFontSize ?: 2) }
    // A new template is not the default unless the switch at the end of the form is turned on.
    var isDefault by remember { mutableStateOf(template?.isDefault ?: false) }
    // Print direction is kept as an int, 0 or 1, matching the two radios in the direction section;
    // new templates start at 0.
    var printDirection by remember { mutableIntStateOf(template?.printDirection ?: 0) }

    // ── 名称校验 ──
    var showNameError by remember { mutableStateOf(false) }

    // Default dialog properties let a back press or an outside tap call onDismiss; all edited
    // state is held inside this composable, so dismissing saves nothing.
    Dialog(onDismissRequest = onDismiss) {
        // The card takes 95% of the width and 92% of the height offered by the dialog window,
        // which gives the weighted scrolling section a bounded height.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                Text(
                    if (isNew) "新建标签模板" else "编辑标签模板",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))

                // weight(1f) gives this section whatever height is left between the title and the
                // button row, and verticalScroll lets the long form scroll inside it, so the
                // buttons never scroll away.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // ── 基本信息 ──
                    OutlinedTextField(
                        value = name,
                        onValueChange = {
                            name = it
                            showNameError = false
                        },
                        label = { Text("模板名称") },
                        isError = showNameError,
                        supportingText = if (showNameError) {
                            { Text("名称不能为空") }
                        } else null,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))

                    // ── 尺寸设置 ──
                    Text("标签尺寸", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Tapping a row selects its index. A real preset copies its width and height
                    // into the fields, while the last entry (-1×-1) only switches to custom mode
                    // and keeps the current numbers, e.g. 60×40 stays 60×40.
                    PRESET_SIZES.forEachIndexed { index, preset ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selectedPreset = index
                                    // The custom entry is recognised by its non-positive size, not
                                    // by its index.
                                    if (preset.width > 0 && preset.height > 0) {
                                        width = preset.width
                                        height = preset.height
                                        isCustomSize = false
                                    } else {
                                        isCustomSize = true
                                    }
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick = null leaves the radio without its own handler, so the
                            // row's clickable receives the tap and the radio only mirrors
                            // selectedPreset.
                            RadioButton(selected = selectedPreset == index, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(preset.label, fontSize = 13.sp)
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Text that is not an Int is ignored, and the field keeps showing the last
                        // valid width; e.g. deleting every digit of 40 leaves 40 shown, so the
                        // user must type over it.
                        OutlinedTextField(
                            value = width.toString(),
                            onValueChange = { text ->
                                text.toIntOrNull()?.let { value ->
                                    width = value
                                    // Any accepted edit moves the radio to the custom entry, even
                                    // when the number matches a preset; typing 60 while 60×40 is
                                    // selected still selects custom.
                                    selectedPreset = PRESET_SIZES.lastIndex
                                    isCustomSize = true
                                }
                            },
                            label = { Text("宽(mm)") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        // Uses the same parsing rule and custom switch as the width field.
                        OutlinedTextField(
                            value = height.toString(),
                            onValueChange = { text ->
                                text.toIntOrNull()?.let { value ->
                                    height = value
                                    selectedPreset = PRESET_SIZES.lastIndex
                                    isCustomSize = true
                                }
                            },
                            label = { Text("高(mm)") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Spacer(Modifier.height(12.dp))

                    // ── 打印方向 ──
                    Text("打印方向", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Each pair maps the stored direction value to its radio label; tapping a row
                    // writes that value straight into printDirection.
                    listOf(0 to "正向", 1 to "反向").forEach { (value, text) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { printDirection = value },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = printDirection == value, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(text, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(12.dp))

                    // ── 字段开关 ──
                    Text("显示字段", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Each switch writes only its own flag; the colour is just the small marker
                    // square that FieldSwitch draws before the label.
                    FieldSwitch("商品名称", showProductName, Color(0xFF4CAF50)) { showProductName = it }
                    FieldSwitch("价格", showPrice, Color(0xFFF44336)) { showPrice = it }
                    FieldSwitch("会员价", showMemberPrice, Color(0xFFFF9800)) { showMemberPrice = it }
                    FieldSwitch("单位", showUnit, Color(0xFF9C27B0)) { showUnit = it }
                    FieldSwitch("重量", showWeight, Color(0xFF2196F3)) { showWeight = it }
                    FieldSwitch("条码", showBarcode, Color(0xFF607D8B)) { showBarcode = it }
                    FieldSwitch("生产日期", showProductionDate, Color(0xFF009688)) { showProductionDate = it }
                    FieldSwitch("保质期", showExpiryDate, Color(0xFF795548)) { showExpiryDate = it }
                    Spacer(Modifier.height(12.dp))

                    // ── 其他设置 ──
                    Text("条码类型", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // One radio is shown per BarcodeType constant, in declaration order and
                    // labelled with the constant's name, so a new constant adds a row without
                    // changes here.
                    BarcodeType.values().forEach { type ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { barcodeType = type },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = barcodeType == type, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(type.name, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(12.dp))

                    Text("价格字号", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Only levels 1 to 3 can be picked. An existing template with another value
                    // keeps it until a radio is tapped, and until then no radio shows as selected.
                    listOf(1 to "小", 2 to "中", 3 to "大").forEach { (value, text) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { priceFontSize = value },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = priceFontSize == value, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(text, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(12.dp))

                    FieldSwitch("设为默认模板", isDefault, Color(0xFF9E9E9E)) { isDefault = it }
                }

                Spacer(Modifier.height(12.dp))
                // The button row sits outside the scrolling column, so cancel and save stay pinned
                // below the form.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Cancel calls onDismiss without building a template, so nothing edited
                    // reaches the caller.
                    TextButton(onClick = onDismiss) { Text("取消") }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = {
                            if (name.isBlank()) {
                                // isBlank also rejects whitespace-only names, e.g. three spaces;
                                // the flag stays on until the name field is edited, which resets
                                // it.
                                showNameError = true
                            } else {
                                // A new template gets a random UUID, and an edited one keeps its
                                // id. The name is trimmed but other values go out as entered. This
                                // does not call onDismiss, so the caller decides whether the
                                // dialog closes after saving.
                                onSave(
                                    LabelTemplate(
                                        id = template?.id ?: java.util.UUID.randomUUID().toString(),
                                        name = name.trim(),
                                        width = width,
                                        height = height,
                                        showProductName = showProductName,
                                        showPrice = showPrice,
                                        showMemberPrice = showMemberPrice,
                                        showUnit = showUnit,
                                        showWeight = showWeight,
                                        showBarcode = showBarcode,
                                        showProductionDate = showProductionDate,
                                        showExpiryDate = showExpiryDate,
                                        barcodeType = barcodeType,
                                        priceFontSize = priceFontSize,
                                        isDefault = isDefault,
                                        printDirection = printDirection
                                    )
                                )
                            }
                        }
                    ) { Text("保存") }
                }
            }
        }
    }
}

/** 统一的字段开关行 */
@Composable
internal fun FieldSwitch(
    label: String,
    checked: Boolean,
    color: Color,
    onCheckedChange: (Boolean) -> Unit
) {
    // The whole row is clickable and passes !checked, so tapping the label acts like tapping the
    // switch; the caller owns the value and must store it for the row to change.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The marker and label are grouped in an inner row so that SpaceBetween pushes the switch
        // to the far end.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(
                        color = color,
                        shape = RoundedCornerShape(2.dp)
                    )
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(label, fontSize = 13.sp)
        }
        // The switch reports through the same callback as the row click, so both paths give the
        // caller the same new value.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
