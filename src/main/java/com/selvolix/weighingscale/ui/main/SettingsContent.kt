/*
 * Renders the whole settings panel as one LazyColumn of sections. Each section gets the current
 * CashierSettings and reports edits through onSettingsChange or its own callbacks. Three
 * remembered flags drive the logout, switch-account and exit confirmations. settingsAboutBlock
 * receives them, and each matching ConfirmDialog shows while its flag is true. The confirm and
 * dismiss actions also receive the flag. The about block is built before the list and is called
 * inside the LazyColumn scope to emit its rows.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 设置面板：关于与帮助（登录、更新、退出）、收银、电子秤、打印与终端、钱箱、客显、设备、扫码、雪宝、数据、日志 */
@Composable
fun SettingsContent(
    settings: CashierSettings,
    onScalePriorityChange: (Boolean) -> Unit,
    onClearCache: () -> Unit,
    onRefreshProducts: () -> Unit,
    onCameraScanClick: () -> Unit,
    onDeviceManagementClick: () -> Unit,
    onSettingClick: () -> Unit,
    onHelpClick: () -> Unit,
    onContactClick: () -> Unit,
    onPrinterManagementClick: () -> Unit,
    onRebindTerminalClick: () -> Unit,
    onViewLogsClick: () -> Unit,
    onUploadLogs: () -> Unit,
    onXueBaoCheckStatus: (String, String, String) -> Unit,
    onXueBaoLogin: () -> Unit,
    onXueBaoPrintTest: () -> Unit,
    onExitSystemClick: () -> Unit,
    onSettingsChange: (CashierSettings) -> Unit = {},
    onLogout: (() -> Unit)? = null,
    onSwitchAccount: (() -> Unit)? = null,
    onDismiss: () -> Unit = {},
) {
    // These flags are held at this level, outside the list items, so a confirmation's open state
    // does not depend on whether its row is currently composed.
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showSwitchAccountConfirm = remember { mutableStateOf(false) }
    val showExitSystemConfirm = remember { mutableStateOf(false) }
    // A fourth flag is created inline here, and only settingsAboutBlock holds a reference to it.
    val about = settingsAboutBlock(settings, null, onLogout, onSwitchAccount, onExitSystemClick, LocalContext.current, onDismiss,
        remember { mutableStateOf(false) }, showLogoutConfirm, showSwitchAccountConfirm, showExitSystemConfirm)
    // Each confirm and dismiss action is given its own flag. AlertDialog opens its own window, so
    // placing these calls before the list does not affect where the dialogs appear.
    ConfirmDialog(showLogoutConfirm, "退出登录", "确定退出到登录页吗？", LogoutConfirmAction(onLogout, showLogoutConfirm), LogoutConfirmDismiss(showLogoutConfirm))
    ConfirmDialog(showSwitchAccountConfirm, "更换账号登录", "将清除本机登录记忆并回到登录页，确定吗？",
        SwitchAccountConfirmAction(onSwitchAccount, showSwitchAccountConfirm), SwitchAccountConfirmDismiss(showSwitchAccountConfirm))
    ConfirmDialog(showExitSystemConfirm, "退出系统", "确定要退出收银系统吗？",
        ExitSystemConfirmAction(onExitSystemClick, showExitSystemConfirm), ExitSystemConfirmDismiss(showExitSystemConfirm))
    // Item order: about rows, receipt, scale, print and terminal, cash drawer, customer display,
    // devices, scanning, XueBao, data, logs.
    LazyColumn(Modifier.fillMaxWidth().padding(PosSpace.lg)) {
        about()
        item { ReceiptSettingsItem(settings, onSettingsChange) }
        item {
            // The switch reads scalePriorityFirst and reports toggles through
            // onScalePriorityChange, not onSettingsChange.
            SettingsSection("电子秤") { SettingsSwitchItem("优先读取电子秤重量", settings.scalePriorityFirst, onScalePriorityChange) }
            Spacer(Modifier.height(PosSpace.lg))
        }
        item { PrintSettingsItem(settings, onSettingsChange, onPrinterManagementClick, onRebindTerminalClick, onDeviceManagementClick) }
        item { CashDrawerSettingsContent(settings, onSettingsChange) }
        item { CashDisplaySection(settings, onSettingsChange) }
        item { DeviceManagementItem(onDeviceManagementClick, onSettingClick) }
        item {
            SettingsSection("扫码") {
                SettingsActionItem("摄像头扫码", "用摄像头扫描商品条码", Icons.Default.CameraAlt, onCameraScanClick)
            }
            Spacer(Modifier.height(PosSpace.lg))
        }
        item {
            SettingsSection("雪宝") {
                // The subtitle shows the branch name, with a placeholder label when the name is
                // empty, followed by the register number.
                SettingsActionItem("检查雪宝状态", "门店 ${settings.branchName.ifEmpty { "未设置" }} · 收银机 ${settings.registerNo}", Icons.Default.Sync) {
                    // The arguments are read from the settings captured in the current
                    // composition.
                    onXueBaoCheckStatus(settings.branchId, settings.registerNo, settings.cashierId)
                }
                SettingsActionItem("雪宝登录", "登录雪宝账号", Icons.Default.Login, onXueBaoLogin)
                SettingsActionItem("打印测试小票", "打印一张雪宝测试小票", Icons.Default.Receipt, onXueBaoPrintTest)
            }
            Spacer(Modifier.height(PosSpace.lg))
        }
        item { DataManagementItem(onRefreshProducts, onClearCache) }
        item { LogSettingsContent(onViewLogsClick, onUploadLogs) }
    }
}

@Composable
private fun ConfirmDialog(show: MutableState<Boolean>, title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Nothing is emitted while the flag is false. A dismiss request from the dialog itself runs
    // the same action as the cancel button.
    if (show.value) AlertDialog(onDismiss, { TextButton(onConfirm) { Text("确定") } }, dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) }, text = { Text(text) })
}
