package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.data.model.ReceiptTemplate

/**
 * All editor state belongs to the caller. This composable reads it and writes only showNameError.
 */
@Composable
private fun ReceiptTemplateEditorActions(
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
        // For an existing template the left button uses the error colour. For a new one it is
        // plain. Either way, clicking it only invokes onDismiss.
        if (!isNew) { TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("删除") } } else { TextButton(onClick = onDismiss) { Text("取消") } }
        Spacer(Modifier.width(12.dp))
        // Save writes nothing while the name is blank, and whitespace-only counts as blank. It
        // sets showNameError and returns, so onSave is not called. An existing template keeps its
        // id, so saving replaces it; a new one gets a random UUID. Text fields are trimmed.
        // printCopies is clamped to 1..9, so 0 becomes 1 and 12 becomes 9. fontSize is passed
        // through unchecked. updatedAt is the time of the click.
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
