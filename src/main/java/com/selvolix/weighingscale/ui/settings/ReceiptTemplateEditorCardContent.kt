/*
 * Builds the body of the receipt template editor: a header bar, a scrollable settings form on the
 * left, a live receipt preview on the right, and a bottom action bar. The caller owns every
 * editable value as a MutableState or MutableIntState and passes them in, so each form control
 * writes straight into that shared state. The preview and the caption under it read the same
 * state, so they recompose on every edit. The action bar gets the state objects themselves rather
 * than their values, so it sees the latest edits whenever its buttons run.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Keeps no state of its own; all the form state is hoisted to the caller, so the values survive
 * recomposition of this function. As a ColumnScope extension it can be placed inside the caller's
 * Column. template and onSave are passed unchanged to ReceiptTemplateEditorActions.
 */
@Composable
internal fun ColumnScope.ReceiptTemplateEditorCardContent(
    onDismiss: () -> Unit,
    isNew: Boolean,
    name: MutableState<String>,
    showNameError: MutableState<Boolean>,
    headerText: MutableState<String>,
    greetingText: MutableState<String>,
    storeAddress: MutableState<String>,
    storePhone: MutableState<String>,
    footerText: MutableState<String>,
    printCopies: MutableIntState,
    paperWidth: MutableIntState,
    fontSize: MutableIntState,
    showOrderNo: MutableState<Boolean>,
    showCashier: MutableState<Boolean>,
    showRegister: MutableState<Boolean>,
    showDateTime: MutableState<Boolean>,
    showMemberInfo: MutableState<Boolean>,
    showMemberPoints: MutableState<Boolean>,
    showMemberBalance: MutableState<Boolean>,
    showQrCode: MutableState<Boolean>,
    autoCut: MutableState<Boolean>,
    isDefault: MutableState<Boolean>,
    template: ReceiptTemplate?,
    onSave: (ReceiptTemplate) -> Unit
) {
    // fillMaxSize plus weight(1f) on the middle Row lets the header and action bar keep their
    // natural height while the editor body takes all the height left between them.
    Column(modifier = Modifier.fillMaxSize()) {
        // Header bar
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            // Gets only the dismiss callback and the new/edit flag; the title suffix is fixed
            // inside ReceiptTemplateEditorHeader.
            ReceiptTemplateEditorHeader(onDismiss = onDismiss, isNew = isNew)
        }

        // Main editor body: left config panel + right preview
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Left: Settings form (scrollable)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Section: Basic info
                Text("基本信息", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall)

                // Any edit clears showNameError, so the error colour and supporting text vanish as
                // soon as the user types. The same showNameError state is also handed to
                // ReceiptTemplateEditorActions below.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = {
                        name.value = it
                        showNameError.value = false
                    },
                    label = { Text("模板名称 *") },
                    modifier = Modifier.fillMaxWidth(),
                    isError = showNameError.value,
                    supportingText = if (showNameError.value) {{ Text("请输入模板名称") }} else null,
                    singleLine = true
                )

                // Each store-info field below writes raw input straight into its state, with no
                // trimming or length check. Empty strings are kept as they are.
                Text("店铺信息", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 4.dp))

                // headerText also feeds the preview, so its text shows there at once.
                OutlinedTextField(
                    value = headerText.value,
                    onValueChange = { headerText.value = it },
                    label = { Text("店铺名称") },
                    placeholder = { Text("打印在小票顶部") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                // The placeholder only shows while greetingText is empty and is never stored.
                OutlinedTextField(
                    value = greetingText.value,
                    onValueChange = { greetingText.value = it },
                    label = { Text("问候语") },
                    placeholder = { Text("例如：欢迎光临") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                // Single-line, so pressing Enter cannot put line breaks into the stored address.
                OutlinedTextField(
                    value = storeAddress.value,
                    onValueChange = { storeAddress.value = it },
                    label = { Text("店铺地址") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                // Accepts any characters; the phone value is not checked as a number.
                OutlinedTextField(
                    value = storePhone.value,
                    onValueChange = { storePhone.value = it },
                    label = { Text("联系电话") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                // footerText is passed to the preview as its last field.
                OutlinedTextField(
                    value = footerText.value,
                    onValueChange = { footerText.value = it },
                    label = { Text("页脚文字") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                // The print settings below hold numbers and choices rather than free text.
                Text("打印设置", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 4.dp))

                // Top alignment keeps the copies field and the paper-width chips lined up when the
                // field grows in height.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Input that does not parse to an Int becomes 0. Clearing "2" gives "" and
                    // stores 0, so the field then shows "0" and can never stay empty. Typing "3"
                    // after that "0" gives "03", which parses to 3. A value too large for Int,
                    // such as "99999999999", also stores 0. toIntOrNull accepts a leading minus,
                    // so "-1" is stored as -1.
                    OutlinedTextField(
                        value = "${printCopies.intValue}",
                        onValueChange = { printCopies.intValue = it.toIntOrNull() ?: 0 },
                        label = { Text("打印份数") },
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )

                    // Paper width chooser
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only two widths, 58 and 80, can be chosen. If paperWidth holds any other
                        // value, neither chip shows as selected.
                        Text("纸宽", fontSize = 12.sp)
                        // Clicking an already selected chip sets the same value again, so a width
                        // cannot be deselected.
                        FilterChip(
                            selected = paperWidth.intValue == 58,
                            onClick = { paperWidth.intValue = 58 },
                            label = { Text("58") }
                        )
                        // Same pattern as the 58 chip; these two chips are the only place this
                        // form writes paperWidth.
                        FilterChip(
                            selected = paperWidth.intValue == 80,
                            onClick = { paperWidth.intValue = 80 },
                            label = { Text("80") }
                        )
                    }
                }

                // Font size
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Offers levels 0 to 3 as four chips. A stored fontSize outside that range
                    // leaves every chip unselected until one is clicked.
                    Text("字体大小:", fontSize = 12.sp)
                    (0..3).forEach { level ->
                        FilterChip(
                            selected = fontSize.intValue == level,
                            onClick = { fontSize.intValue = level },
                            label = { Text("$level") }
                        )
                    }
                }

                // Print options section
                Text("打印内容", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 4.dp))

                // Each toggle writes its Boolean state directly. showMemberBalance and autoCut are
                // not passed to the preview; autoCut only appears in the caption text.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // PrintToggle takes a label, the current value, and a callback that receives
                    // the new value.
                    PrintToggle("显示订单号", showOrderNo.value) { showOrderNo.value = it }
                    PrintToggle("显示收银员", showCashier.value) { showCashier.value = it }
                    PrintToggle("显示收银台号", showRegister.value) { showRegister.value = it }
                    PrintToggle("显示日期时间", showDateTime.value) { showDateTime.value = it }
                    PrintToggle("显示会员信息", showMemberInfo.value) { showMemberInfo.value = it }
                    PrintToggle("显示积分", showMemberPoints.value) { showMemberPoints.value = it }
                    // The balance toggle changes state that only ReceiptTemplateEditorActions
                    // receives; the preview does not react to it.
                    PrintToggle("显示余额", showMemberBalance.value) { showMemberBalance.value = it }
                    PrintToggle("显示二维码", showQrCode.value) { showQrCode.value = it }
                    // The cut mode is shown only in the caption under the preview.
                    PrintToggle("自动切纸", autoCut.value) { autoCut.value = it }
                }

                // Set as default
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { isDefault.value = !isDefault.value },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The whole row is clickable and flips isDefault, so tapping the label also
                    // toggles the switch.
                    Text("设为默认模板", fontSize = 13.sp)
                    // The Switch reports the new checked value itself. A tap that lands on the
                    // Switch is handled by the Switch, and the row's clickable does not flip the
                    // value a second time.
                    Switch(
                        checked = isDefault.value,
                        onCheckedChange = { isDefault.value = it }
                    )
                }

                // Gives the end of the scroll area some space so the last control is not flush
                // with the form's bottom edge.
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Right: Live preview
            Column(
                modifier = Modifier
                    .weight(0.7f)
                    .fillMaxHeight()
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Weight 0.7 against the form's 1 gives the preview about 41% of the body width
                // (0.7 / 1.7).
                Text("预览效果", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall)
                // The paper Surface under this label fills 95% of the column width and 85% of its
                // height.
                Spacer(modifier = Modifier.height(8.dp))

                // Paper preview
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.95f)
                        .fillMaxHeight(0.85f),
                    shape = RoundedCornerShape(4.dp),
                    color = PosColor.white,
                    shadowElevation = 4.dp,
                    border = BorderStroke(1.dp, PosColor.line200)
                ) {
                    // Reads the state values here, so any change in the form recomposes the
                    // preview. ReceiptTemplatePreview wraps each value in a new mutableStateOf or
                    // mutableIntStateOf on every call, passes them to ReceiptPreviewContent, and
                    // invokes what that returns. Nothing the preview does can write back into the
                    // form's state.
                    ReceiptTemplatePreview(
                        headerText = headerText.value,
                        fontSize = fontSize.intValue,
                        storeAddress = storeAddress.value,
                        storePhone = storePhone.value,
                        greetingText = greetingText.value,
                        showOrderNo = showOrderNo.value,
                        showDateTime = showDateTime.value,
                        showCashier = showCashier.value,
                        showRegister = showRegister.value,
                        showMemberInfo = showMemberInfo.value,
                        showMemberPoints = showMemberPoints.value,
                        showQrCode = showQrCode.value,
                        footerText = footerText.value
                    )
                }

                // Separates the paper preview from the caption.
                Spacer(modifier = Modifier.height(8.dp))
                // Sums up the settings the paper preview does not draw. With paperWidth 80,
                // printCopies 2 and autoCut true, it reads width 80mm, copies 2, and the auto-cut
                // label. With autoCut false it shows the manual-cut label instead.
                Text(
                    "纸宽: ${paperWidth.intValue}mm | 份数: ${printCopies.intValue} | ${if (autoCut.value) "自动切纸" else "手动切纸"}",
                    color = PosColor.ink500,
                    fontSize = 11.sp
                )
            }
        }

        // Bottom action bar
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 3.dp
        ) {
            // Receives the same state holders the form writes, so reading them at save time gives
            // the latest edits. showNameError goes with them, so this call can act on the name
            // error flag.
            ReceiptTemplateEditorActions(
                isNew = isNew,
                onDismiss = onDismiss,
                template = template,
                onSave = onSave,
                name = name,
                showNameError = showNameError,
                isDefault = isDefault,
                headerText = headerText,
                greetingText = greetingText,
                storeAddress = storeAddress,
                storePhone = storePhone,
                footerText = footerText,
                printCopies = printCopies,
                paperWidth = paperWidth,
                fontSize = fontSize,
                autoCut = autoCut,
                showOrderNo = showOrderNo,
                showCashier = showCashier,
                showRegister = showRegister,
                showDateTime = showDateTime,
                showMemberInfo = showMemberInfo,
                showMemberPoints = showMemberPoints,
                showMemberBalance = showMemberBalance,
                showQrCode = showQrCode
            )
        }
    }
}

/**
 * Passes the dismiss callback and the new/edit flag to HeaderContent, together with a fixed title
 * string for receipt templates.
 */
@Composable
internal fun ReceiptTemplateEditorHeader(onDismiss: () -> Unit, isNew: Boolean) = HeaderContent(onDismiss, isNew, "小票")

/** 实时预览：以当前取值绘制 ReceiptPreviewContent */
@Composable
internal fun ReceiptTemplatePreview(
    headerText: String,
    fontSize: Int,
    storeAddress: String,
    storePhone: String,
    greetingText: String,
    showOrderNo: Boolean,
    showDateTime: Boolean,
    showCashier: Boolean,
    showRegister: Boolean,
    showMemberInfo: Boolean,
    showMemberPoints: Boolean,
    showQrCode: Boolean,
    footerText: String
) = ReceiptPreviewContent(
    mutableStateOf(headerText), mutableIntStateOf(fontSize), mutableStateOf(storeAddress), mutableStateOf(storePhone),
    mutableStateOf(greetingText), mutableStateOf(showOrderNo), mutableStateOf(showDateTime), mutableStateOf(showCashier),
    mutableStateOf(showRegister), mutableStateOf(showMemberInfo), mutableStateOf(showMemberPoints), mutableStateOf(showQrCode),
    mutableStateOf(footerText)
)()
