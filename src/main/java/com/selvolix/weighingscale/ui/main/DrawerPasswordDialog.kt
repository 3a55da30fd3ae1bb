package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selvolix.weighingscale.ui.components.NumericKeyboard
import com.selvolix.weighingscale.ui.theme.PosColor

/** 开钱箱密码弹窗：数字键盘输入收银员密码，服务端校验通过后开钱箱。 */
@Composable
internal fun DrawerPasswordDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    val password = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val verifying = remember { mutableStateOf(false) }
    val opening = remember { mutableStateOf(false) }
    DisposableEffect(Unit, DrawerPasswordDialogEffect)
    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(Modifier.padding(16.dp).width(360.dp)) {
                Text("开钱箱", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("●".repeat(password.value.length).ifEmpty { "请输入收银员密码" }, Modifier.padding(vertical = 12.dp), fontSize = 22.sp)
                Text(
                    errorMsg.value ?: if (verifying.value) "正在验证…" else if (opening.value) "正在开钱箱…" else "",
                    color = PosColor.danger, fontSize = 13.sp,
                )
                NumericKeyboard(
                    onKeyPress = AppendKeyAction(verifying, opening, errorMsg, password),
                    onDelete = BackspaceAction(verifying, opening, password),
                    onClear = ClearPasswordAction(verifying, opening, password, errorMsg),
                    onDismiss = onDismiss,
                    onConfirm = SubmitAction("MainScreen", viewModel, verifying, opening, password, errorMsg, onDismiss),
                    confirmEnabled = !verifying.value && !opening.value,
                    confirmText = "确认开箱",
                )
            }
        }
    }
}
