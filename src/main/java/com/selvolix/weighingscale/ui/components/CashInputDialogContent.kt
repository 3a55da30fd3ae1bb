/*
 * Renders the body of the cash payment dialog and does no money arithmetic of its own. Change,
 * deposit, cash change and the parsed received amount all come in as finished values from the
 * caller. Input leaves only through the MutableState holders: the received and deposit text
 * fields, the deposit switch, the touched flag and the phone text. The composable shows whatever
 * figures it is given on each recomposition. Confirming hands back the passed received amount and
 * cash change, plus the trimmed phone text when a phone number is required.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 现金收款弹窗内容：实收输入、快捷金额、找零，可选找零入会员卡（无会员名时填手机号） */
@Composable
fun CashInputDialogContent(
    canDeposit: Boolean,
    change: Double,
    memberName: String?,
    deposit: Double,
    cashChange: Double,
    needPhone: Boolean,
    phoneOk: Boolean,
    safeFinalAmount: Double,
    receivedAmount: MutableState<TextFieldValue>,
    quickAmounts: List<Double>,
    depositEnabled: MutableState<Boolean>,
    depositTouched: MutableState<Boolean>,
    depositAmount: MutableState<TextFieldValue>,
    phoneText: MutableState<String>,
    onDismiss: () -> Unit,
    received: Double,
    onConfirm: (Double, Double, String?) -> Unit
) {
    // The received field and the deposit field share one decimal-keyboard options object.
    val number = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    Column(Modifier.padding(PosSpace.xl), verticalArrangement = Arrangement.spacedBy(PosSpace.md)) {
        Text("现金收款", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("应收 ¥${formatMoney(safeFinalAmount)}", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = PosColor.danger)
        // Each edit stores the whole TextFieldValue, so the cursor and selection survive
        // recomposition along with the text.
        OutlinedTextField(receivedAmount.value, { receivedAmount.value = it }, Modifier.fillMaxWidth(),
            label = { Text("实收金额") }, singleLine = true, keyboardOptions = number)
        Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            // Each quick amount overwrites the received text with fmtAmt of that amount. The
            // button label shows "0" when fmtAmt returns empty text.
            quickAmounts.forEach { a ->
                OutlinedButton(onClick = { receivedAmount.value = TextFieldValue(fmtAmt(a)) }) { Text("¥${fmtAmt(a).ifEmpty { "0" }}") }
            }
        }
        Text("找零 ¥${formatMoney(change)}", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = PosColor.success)
        // The deposit row appears only when canDeposit is true. A non-null member name is appended
        // in full-width brackets; a null name adds nothing.
        if (canDeposit) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("找零存入会员卡" + (memberName?.let { "（$it）" } ?: ""), Modifier.weight(1f))
                Switch(depositEnabled.value, { depositEnabled.value = it })
            }
            if (depositEnabled.value) {
                // Editing the deposit amount also sets depositTouched to true. Nothing in this
                // composable resets that flag.
                OutlinedTextField(depositAmount.value, { depositAmount.value = it; depositTouched.value = true }, Modifier.fillMaxWidth(),
                    label = { Text("入卡金额") }, singleLine = true, keyboardOptions = number)
                Text("入卡 ¥${formatMoney(deposit)}，现金找零 ¥${formatMoney(cashChange)}", color = PosColor.ink600)
                // The phone field appears only when needPhone is true, and it shows an error state
                // while phoneOk is false.
                if (needPhone) OutlinedTextField(phoneText.value, { phoneText.value = it }, Modifier.fillMaxWidth(), label = { Text("会员手机号") },
                    isError = !phoneOk, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.md)) {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), content = PaymentDialogSingletons.cashInputCancelLabel)
            Button(
                onClick = { onConfirm(received, cashChange, if (needPhone) phoneText.value.trim() else null) },
                enabled = received + 0.001 >= safeFinalAmount && phoneOk,
                modifier = Modifier.weight(1f)
            ) { Text("确认收款") }
        }
    }
}
