/*
 * Renders the cashier login page: LoginScreen draws the gradient backdrop, branding, branch and
 * server lines, and hosts LoginFormCard, which owns all form state. On submit the card checks that
 * both fields are non-blank, sets its own loading flag, and calls onLogin with the trimmed code,
 * the raw password and a result callback. The caller must invoke that callback to clear loading;
 * on failure it also shows the message and empties the password. While autoLoggingIn is true, both
 * fields and the login button are disabled and the direct-login row is hidden; settings.cashierId
 * seeds the code field.
 */
package com.selvolix.weighingscale.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Stateless outer layout that passes its auto-login flags and callbacks straight through to
 * LoginFormCard; only onLogin and onServerSettings have no default.
 */
@Composable
fun LoginScreen(
    settings: CashierSettings,
    autoLoginNotice: String = "",
    autoLoggingIn: Boolean = false,
    canDirectLogin: Boolean = false,
    onDirectLogin: () -> Unit = {},
    onSwitchAccount: () -> Unit = {},
    onLogin: (cashierCode: String, password: String, onError: (Boolean, String) -> Unit) -> Unit,
    onServerSettings: () -> Unit,
) {
    // 渐变背景
    val bgBrush = remember {
        // remember has no keys, so the gradient is built once and reused on later recompositions.
        Brush.verticalGradient(listOf(PosColor.brandDark, PosColor.brand, PosColor.brandLight))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgBrush),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Logo 图标
            Surface(
                modifier = Modifier
                    .size(72.dp),
                shape = RoundedCornerShape(24.dp),
                color = PosColor.white.copy(alpha = 0.15f),
            ) {
                Icon(
                    imageVector = Icons.Default.Storefront,
                    contentDescription = null,
                    tint = PosColor.white,
                    modifier = Modifier.padding(18.dp),
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                "示例商超收银台",
                color = PosColor.white,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "请使用员工账号登录后进入收银界面",
                color = PosColor.white.copy(alpha = 0.85f),
                fontSize = 14.sp,
            )

            // The branch line and its spacer are skipped entirely when branchName is empty, so
            // there is no blank gap.
            if (settings.branchName.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "门店：${settings.branchName}",
                    color = PosColor.white.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
            }

            Spacer(Modifier.height(36.dp))

            // settings.cashierId becomes the form's initial code, so a stored cashier id shows up
            // pre-filled.
            LoginFormCard(
                initialCode = settings.cashierId,
                autoLoginNotice = autoLoginNotice,
                autoLoggingIn = autoLoggingIn,
                canDirectLogin = canDirectLogin,
                onDirectLogin = onDirectLogin,
                onSwitchAccount = onSwitchAccount,
                onLogin = onLogin,
            )

            Spacer(Modifier.height(24.dp))

            // Shows the configured server URL, or a not-configured notice when serverUrl is empty;
            // the button below opens server settings through onServerSettings.
            Text(
                if (settings.serverUrl.isNotEmpty()) "服务器：${settings.serverUrl}"
                else "尚未配置服务器地址",
                color = PosColor.white.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = onServerSettings,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PosColor.white),
                border = BorderStroke(1.dp, PosColor.white.copy(alpha = 0.6f)),
            ) {
                Icon(Icons.Default.Settings, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("服务器设置", fontSize = 13.sp)
            }
        }
    }
}

/**
 * Holds the form's editable state locally and reports results only through the callbacks it
 * receives.
 */
@Composable
private fun LoginFormCard(
    initialCode: String,
    autoLoginNotice: String,
    autoLoggingIn: Boolean,
    canDirectLogin: Boolean,
    onDirectLogin: () -> Unit,
    onSwitchAccount: () -> Unit,
    onLogin: (String, String, (Boolean, String) -> Unit) -> Unit,
) {
    // remember has no key, so a later change to initialCode does not reset this field by itself;
    // the LaunchedEffect below handles that.
    var code by remember { mutableStateOf(TextFieldValue(initialCode)) }
    var password by remember { mutableStateOf(TextFieldValue("")) }
    var showPassword by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // loading is set only by this card: true on submit, false when onLogin calls back.
    var loading by remember { mutableStateOf(false) }
    // Re-runs whenever initialCode changes but only fills the field if it is still blank; for
    // example, if settings load later with "1001" into an empty field, it shows "1001", while text
    // the user already typed is kept.
    LaunchedEffect(initialCode) { if (code.text.isBlank()) code = TextFieldValue(initialCode) }

    Card(
        modifier = Modifier
            .widthIn(max = 360.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = PosColor.white),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "员工登录",
                color = PosColor.brandDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )

            // The notice is brandDark while an auto-login is running and dangerDark otherwise, so
            // the same slot carries both progress and failure text.
            if (autoLoginNotice.isNotEmpty()) {
                Text(
                    autoLoginNotice,
                    color = if (autoLoggingIn) PosColor.brandDark else PosColor.dangerDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Disabled during auto-login so the user cannot edit the code while it is being
            // submitted on their behalf.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("工号 / 手机号") },
                leadingIcon = { Icon(Icons.Default.Badge, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                enabled = !autoLoggingIn,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            )

            // The trailing button flips showPassword, which switches between plain text and
            // PasswordVisualTransformation; only the display changes, not the stored value.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("密码") },
                leadingIcon = { Icon(Icons.Default.Lock, null) },
                trailingIcon = {
                    TextButton(onClick = { showPassword = !showPassword }) {
                        Text(if (showPassword) "隐藏" else "显示", fontSize = 13.sp)
                    }
                },
                singleLine = true,
                visualTransformation = if (showPassword) VisualTransformation.None
                                       else PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                enabled = !autoLoggingIn,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            // error holds either the local validation message or the message passed back by
            // onLogin, and is cleared on each valid submit.
            if (error.isNotEmpty()) {
                Text(error, color = PosColor.dangerDark, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }

            // Whitespace-only input counts as blank under isNotBlank, so it fails validation and
            // onLogin is not called.
            Button(
                onClick = {
                    if (code.text.isNotBlank() && password.text.isNotBlank()) {
                        // loading is set before onLogin, so the button is disabled even if the
                        // callback comes back asynchronously; it stays disabled until onLogin
                        // invokes the callback.
                        loading = true
                        error = ""
                        // Only the code is trimmed (" 1001 " becomes "1001"), while the password
                        // is passed exactly as typed. On success the callback leaves error empty
                        // and the fields untouched; on failure it shows msg and clears the
                        // password.
                        onLogin(code.text.trim(), password.text) { success, msg ->
                            loading = false
                            if (!success) { error = msg; password = TextFieldValue("") }
                        }
                    } else {
                        // Reached when either field is blank; loading is not set, so the button
                        // stays enabled.
                        error = "请输入工号/手机号和密码"
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !loading && !autoLoggingIn,
                shape = RoundedCornerShape(12.dp),
            ) {
                // The spinner replaces the label for as long as loading is true, and the button
                // keeps its 48.dp height.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = PosColor.white, strokeWidth = 2.dp)
                } else {
                    Text("登 录", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Shown only when the caller allows a direct login and no auto-login is in progress.
            if (canDirectLogin && !autoLoggingIn) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        onClick = onDirectLogin,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // The label uses initialCode from settings, not the current text of the
                        // code field, so it names the stored account even after edits.
                        Text(
                            if (initialCode.isBlank()) "直接登录" else "直接登录 · $initialCode",
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                    // Clears the code, password and error locally before delegating to
                    // onSwitchAccount. The LaunchedEffect will not refill the code unless
                    // initialCode itself changes.
                    TextButton(
                        onClick = {
                            code = TextFieldValue("")
                            password = TextFieldValue("")
                            error = ""
                            onSwitchAccount()
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("切换账号", fontSize = 13.sp, maxLines = 1)
                    }
                }
            }

        }
    }
}
