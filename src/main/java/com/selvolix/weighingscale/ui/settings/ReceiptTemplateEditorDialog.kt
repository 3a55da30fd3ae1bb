/*
 * Shows a Compose dialog for creating or editing a receipt template. Every editable field lives in
 * a remembered state, seeded from the passed template or from built-in defaults. The left panel
 * edits these states, and the right panel re-reads them on each recomposition to draw a scaled
 * preview. Nothing leaves the dialog until the save button checks the name and builds a fresh
 * ReceiptTemplate for onSave. ReceiptTemplateEditorActions is a separate button row that does the
 * same save from hoisted MutableState holders and also clamps values. PrintToggle renders the
 * labelled switch rows for the boolean print options.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.selvolix.weighingscale.data.model.ReceiptTemplate

/**
 * Renders a right-aligned action row that works on state holders owned by the caller, so it reads
 * whatever the caller's fields currently hold. When isNew is false the left button is
 * error-coloured and when true it is plain. Both variants only call onDismiss. The save button
 * never calls onSave while the name is blank. Otherwise it builds a complete ReceiptTemplate from
 * every holder and stamps it with the current time.
 */
@Composable
internal fun ReceiptTemplateEditorActions(
    template: ReceiptTemplate?,
    isNew: Boolean,
    name: androidx.compose.runtime.MutableState<String>,
    isDefault: androidx.compose.runtime.MutableState<Boolean>,
    headerText: androidx.compose.runtime.MutableState<String>,
    greetingText: androidx.compose.runtime.MutableState<String>,
    storeAddress: androidx.compose.runtime.MutableState<String>,
    storePhone: androidx.compose.runtime.MutableState<String>,
    footerText: androidx.compose.runtime.MutableState<String>,
    printCopies: androidx.compose.runtime.MutableIntState,
    fontSize: androidx.compose.runtime.MutableIntState,
    autoCut: androidx.compose.runtime.MutableState<Boolean>,
    paperWidth: androidx.compose.runtime.MutableIntState,
    showOrderNo: androidx.compose.runtime.MutableState<Boolean>,
    showCashier: androidx.compose.runtime.MutableState<Boolean>,
    showRegister: androidx.compose.runtime.MutableState<Boolean>,
    showDateTime: androidx.compose.runtime.MutableState<Boolean>,
    showMemberInfo: androidx.compose.runtime.MutableState<Boolean>,
    showMemberPoints: androidx.compose.runtime.MutableState<Boolean>,
    showMemberBalance: androidx.compose.runtime.MutableState<Boolean>,
    showQrCode: androidx.compose.runtime.MutableState<Boolean>,
    showNameError: androidx.compose.runtime.MutableState<Boolean>,
    onSave: (ReceiptTemplate) -> Unit,
    onDismiss: () -> Unit,
) {
    Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        if (!isNew) { TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("删除") } } else { TextButton(onClick = onDismiss) { Text("取消") } }
        Spacer(Modifier.width(12.dp))
        // A blank or whitespace-only name raises showNameError and exits only this click lambda,
        // so onSave is skipped. An existing template keeps its id, while a new one gets a random
        // UUID string. Text fields are trimmed. printCopies is clamped to 1..9, so 12 becomes 9
        // and 0 becomes 1. paperWidth 72 is saved as 58.
        Button(onClick = {
            if (name.value.isBlank()) { showNameError.value = true; return@Button }
            val id = template?.id ?: java.util.UUID.randomUUID().toString()
            onSave(ReceiptTemplate(
                id = id, name = name.value.trim(), isDefault = isDefault.value,
                headerText = headerText.value.trim(), greetingText = greetingText.value.trim(),
                storeAddress = storeAddress.value.trim(), storePhone = storePhone.value.trim(),
                printCopies = printCopies.intValue.coerceIn(1, 9),
                footerText = footerText.value.trim(),
                showOrderNo = showOrderNo.value, showCashier = showCashier.value, showRegister = showRegister.value,
                showDateTime = showDateTime.value, showMemberInfo = showMemberInfo.value,
                showMemberPoints = showMemberPoints.value, showMemberBalance = showMemberBalance.value,
                showQrCode = showQrCode.value, fontSize = fontSize.intValue, autoCut = autoCut.value,
                // Only 80 mm and 58 mm paper are supported; anything else falls back to 58 mm
                paperWidth = if (paperWidth.intValue == 80) 80 else 58,
                updatedAt = System.currentTimeMillis()
            ))
        }) { Text("保存") }
    }
}

/**
 * Hosts the full editor. A null template means create mode, with defaults and a new id on save. A
 * non-null template means edit mode: its id is reused and its values seed the fields. onSave
 * receives the built template but is not followed by onDismiss here, so the caller decides whether
 * to close the dialog.
 */
@Composable
fun ReceiptTemplateEditorDialog(
    template: ReceiptTemplate? = null,
    onDismiss: () -> Unit,
    onSave: (ReceiptTemplate) -> Unit
) {
    // Only affects the title text and the save button label; both modes share the same fields and
    // validation.
    val isEdit = template != null
    // remember has no keys, so each field is seeded once on first composition. If a caller later
    // passes a different template to the same dialog instance, the fields keep their earlier
    // values.
    var name by remember { mutableStateOf(template?.name ?: "") }
    var headerText by remember { mutableStateOf(template?.headerText ?: "") }
    // New templates start with a non-empty greeting and footer, so the preview shows those lines
    // right away.
    var greetingText by remember { mutableStateOf(template?.greetingText ?: "欢迎光临") }
    var storeAddress by remember { mutableStateOf(template?.storeAddress ?: "") }
    var storePhone by remember { mutableStateOf(template?.storePhone ?: "") }
    var footerText by remember { mutableStateOf(template?.footerText ?: "谢谢惠顾，欢迎下次光临！") }
    var printCopies by remember { mutableIntStateOf(template?.printCopies ?: 1) }
    var paperWidth by remember { mutableIntStateOf(template?.paperWidth ?: 58) }
    // Font size is a 1..3 scale matched by the three chips below, and the preview formulas
    // multiply it.
    var fontSize by remember { mutableIntStateOf(template?.fontSize ?: 1) }
    var autoCut by remember { mutableStateOf(template?.autoCut ?: true) }
    var showOrderNo by remember { mutableStateOf(template?.showOrderNo ?: true) }
    var showCashier by remember { mutableStateOf(template?.showCashier ?: true) }
    var showRegister by remember { mutableStateOf(template?.showRegister ?: true) }
    var showDateTime by remember { mutableStateOf(template?.showDateTime ?: true) }
    var showMemberInfo by remember { mutableStateOf(template?.showMemberInfo ?: true) }
    var showMemberPoints by remember { mutableStateOf(template?.showMemberPoints ?: true) }
    var showMemberBalance by remember { mutableStateOf(template?.showMemberBalance ?: true) }
    // For a new template every show flag defaults to on except the QR code, and the template is
    // not marked default.
    var showQrCode by remember { mutableStateOf(template?.showQrCode ?: false) }
    var isDefault by remember { mutableStateOf(template?.isDefault ?: false) }
    // Set only by a failed save and cleared on the next edit of the name field.
    var showNameError by remember { mutableStateOf(false) }

    // Dismissing via back press or an outside tap calls onDismiss and discards every edited value.
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.92f), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Title
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(if (isEdit) "编辑模板" else "新建模板", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭") }
                }
                HorizontalDivider()

                // weight(1f) gives this row all height left between the title row and the action
                // row, so both panels scroll inside it instead of pushing the buttons off screen.
                Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Left Panel - Settings
                    Column(modifier = Modifier.weight(1f).fillMaxHeight().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Any keystroke clears the name error, so the message disappears as soon
                        // as the user types.
                        OutlinedTextField(
                            value = name, onValueChange = { name = it; showNameError = false },
                            label = { Text("模板名称") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                            isError = showNameError, supportingText = if (showNameError) ({ Text("请输入模板名称") }) else null
                        )
                        OutlinedTextField(value = headerText, onValueChange = { headerText = it }, label = { Text("标题文字") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = greetingText, onValueChange = { greetingText = it }, label = { Text("欢迎语") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = storeAddress, onValueChange = { storeAddress = it }, label = { Text("店铺地址") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = storePhone, onValueChange = { storePhone = it }, label = { Text("电话号码") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = footerText, onValueChange = { footerText = it }, label = { Text("页脚文字") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        // Invalid input is replaced rather than rejected. Empty or non-numeric
                        // text becomes 1, "15" becomes 9 and "0" becomes 1, so the field can never
                        // be left empty.
                        OutlinedTextField(value = printCopies.toString(), onValueChange = { printCopies = it.toIntOrNull()?.coerceIn(1, 9) ?: 1 }, label = { Text("打印份数 (1-9)") }, singleLine = true, modifier = Modifier.width(140.dp))

                        Spacer(Modifier.height(8.dp)); HorizontalDivider(); Spacer(Modifier.height(8.dp))
                        Text("纸张宽度", fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A chip counts as selected only on an exact match, so a loaded width
                            // other than 58 or 80 shows no selected chip until one is tapped.
                            listOf(58 to "58mm", 80 to "80mm").forEach { (w, lbl) ->
                                FilterChip(selected = paperWidth == w, onClick = { paperWidth = w }, label = { Text(lbl) })
                            }
                        }

                        Spacer(Modifier.height(8.dp))
                        Text("字体大小", fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            listOf(1 to "小", 2 to "中", 3 to "大").forEach { (s, lbl) ->
                                FilterChip(selected = fontSize == s, onClick = { fontSize = s }, label = { Text(lbl) })
                            }
                        }

                        Spacer(Modifier.height(8.dp))
                        Text("打印选项", fontWeight = FontWeight.SemiBold)
                        // Each toggle writes straight into its state, and the preview recomposes
                        // from the new value.
                        PrintToggle("订单编号", showOrderNo) { showOrderNo = it }
                        PrintToggle("收银员", showCashier) { showCashier = it }
                        PrintToggle("收银机", showRegister) { showRegister = it }
                        PrintToggle("日期时间", showDateTime) { showDateTime = it }
                        PrintToggle("会员信息", showMemberInfo) { showMemberInfo = it }
                        PrintToggle("会员积分", showMemberPoints) { showMemberPoints = it }
                        PrintToggle("会员余额", showMemberBalance) { showMemberBalance = it }
                        PrintToggle("二维码", showQrCode) { showQrCode = it }
                        // Auto-cut sits among the print options but has no line in the preview.
                        PrintToggle("自动切纸", autoCut) { autoCut = it }

                        Spacer(Modifier.height(8.dp)); HorizontalDivider(); Spacer(Modifier.height(8.dp))
                        // Set as default
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // This flag is only copied into the saved template.
                            Checkbox(checked = isDefault, onCheckedChange = { isDefault = it })
                            Spacer(Modifier.width(8.dp)); Text("设为默认模板")
                        }
                    }

                    // Right Panel - Preview
                    VerticalDivider(modifier = Modifier.fillMaxHeight())
                    // The preview column has a fixed 220 dp width, and the settings column takes
                    // the rest of the row.
                    Column(modifier = Modifier.width(220.dp).fillMaxHeight().padding(12.dp)) {
                        Text("小票预览", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        Box(modifier = Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.White).border(1.dp, androidx.compose.ui.graphics.Color.Gray).padding(8.dp).verticalScroll(rememberScrollState())) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                // Preview sizes grow with fontSize. The header uses 4 +
                                // 2·fontSize, giving 6 sp at size 1 and 10 sp at size 3. Most body
                                // lines use 2 + 2·fontSize, giving 4 sp at size 1 and 8 sp at size
                                // 3.
                                if (headerText.isNotBlank()) Text(headerText, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, fontSize = (4 + fontSize * 2).sp)
                                if (greetingText.isNotBlank()) Text(greetingText, textAlign = TextAlign.Center, fontSize = (2 + fontSize * 2).sp)
                                if (storeAddress.isNotBlank()) Text(storeAddress, textAlign = TextAlign.Center, fontSize = (2 + fontSize * 2).sp)
                                if (storePhone.isNotBlank()) Text("☎ $storePhone", textAlign = TextAlign.Center, fontSize = (2 + fontSize * 2).sp)
                                // Sample rows appear only while their flag is on, so turning a
                                // toggle off removes its row on the next recomposition.
                                if (showOrderNo) Text("订单: PS20230612130000XXXX", textAlign = TextAlign.Center, fontSize = (2 + fontSize * 2).sp)
                                if (showDateTime) Text("06/12 13:00", textAlign = TextAlign.Center, fontSize = (2 + fontSize * 2).sp)
                                if (showCashier) Text("收银：张三  收银机：A01", textAlign = TextAlign.Center, fontSize = (2 + fontSize * 2).sp)
                                if (showMemberInfo) Text("会员：李四", textAlign = TextAlign.Center, fontSize = (2 + fontSize * 2).sp)
                                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
                                // Item lines use a Double factor: at fontSize 2 this is 2 + 3.0 =
                                // 5.0 sp, half a step smaller than the surrounding lines.
                                Text("商品A    1x\\$10    \\$10", fontSize = (2 + fontSize * 1.5).sp)
                                Text("商品B  0.5kg x\\$8   \\$4", fontSize = (2 + fontSize * 1.5).sp)
                                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
                                // The total line uses 5 + 2·fontSize, which is 7 sp at size 1 and
                                // 11 sp at size 3, so it is always the largest line in the
                                // preview.
                                Text("总计: \\$14", fontWeight = FontWeight.Bold, fontSize = (5 + fontSize * 2).sp)
                                if (showMemberPoints) Text("积分: +14", fontSize = (2 + fontSize * 2).sp)
                                if (footerText.isNotBlank()) Text(footerText, fontSize = (2 + fontSize * 2).sp)
                                // A fixed-size icon stands in for the QR code; its size does not
                                // depend on fontSize.
                                if (showQrCode) {
                                    Spacer(Modifier.height(4.dp))
                                    Box(modifier = Modifier.size(60.dp).border(1.dp, androidx.compose.ui.graphics.Color.Gray)) { Icon(Icons.Default.QrCode, "二维码", modifier = Modifier.fillMaxSize(), tint = androidx.compose.ui.graphics.Color.Gray) }
                                }
                            }
                        }
                    }
                }
                HorizontalDivider()
                // Action buttons
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.End) {
                    OutlinedButton(onClick = onDismiss) { Text("取消") }
                    Spacer(Modifier.width(8.dp))
                    // Same blank-name guard as ReceiptTemplateEditorActions. printCopies and
                    // paperWidth are passed as held: copies are already limited to 1..9 by the
                    // input field, and the chips only set 58 or 80. updatedAt is not given here,
                    // and the button reads "创建" in create mode.
                    Button(onClick = {
                        if (name.isBlank()) { showNameError = true; return@Button }
                        onSave(ReceiptTemplate(
                            id = template?.id ?: java.util.UUID.randomUUID().toString(), name = name.trim(), headerText = headerText.trim(),
                            greetingText = greetingText.trim(), storeAddress = storeAddress.trim(),
                            storePhone = storePhone.trim(), footerText = footerText.trim(),
                            printCopies = printCopies, fontSize = fontSize, paperWidth = paperWidth,
                            showOrderNo = showOrderNo, showCashier = showCashier, showRegister = showRegister,
                            showDateTime = showDateTime, showMemberInfo = showMemberInfo,
                            showMemberPoints = showMemberPoints, showMemberBalance = showMemberBalance,
                            showQrCode = showQrCode, autoCut = autoCut, isDefault = isDefault
                        ))
                    }) { Text(if (isEdit) "保存" else "创建") }
                }
            }
        }
    }
}

/**
 * Renders a full-width row where tapping anywhere flips the value through
 * onCheckedChange(!checked), while the switch reports its own new value. The row keeps no state of
 * its own, so the caller must write the value back or the switch will not move.
 */
@Composable
internal fun PrintToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 13.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
