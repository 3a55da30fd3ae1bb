package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 设置面板：电子秤、设备、打印与终端、雪宝、数据、日志、帮助与退出 */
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
    onExitSystemClick: () -> Unit
) {
    LazyColumn(Modifier.fillMaxWidth().padding(PosSpace.lg)) {
        item {
            SettingsSection("电子秤") { SettingsSwitchItem("优先读取电子秤重量", settings.scalePriorityFirst, onScalePriorityChange) }
            Spacer(Modifier.height(PosSpace.lg))
        }
        item { DeviceManagementItem(onDeviceManagementClick, onSettingClick) }
        item {
            SettingsSection("打印与终端") {
                SettingsActionItem("打印模板管理", "设置小票/价签模板并预览打印", Icons.Default.Print, onPrinterManagementClick)
                SettingsActionItem("重新绑定终端", "生成门店码，重新绑定本收银终端", Icons.Default.Link, onRebindTerminalClick)
                SettingsActionItem("摄像头扫码", "用摄像头扫描商品条码", Icons.Default.CameraAlt, onCameraScanClick)
            }
            Spacer(Modifier.height(PosSpace.lg))
        }
        item {
            SettingsSection("雪宝") {
                SettingsActionItem("检查雪宝状态", "门店 ${settings.branchName.ifEmpty { "未设置" }} · 收银机 ${settings.registerNo}", Icons.Default.Sync) {
                    onXueBaoCheckStatus(settings.branchId, settings.registerNo, settings.cashierId)
                }
                SettingsActionItem("雪宝登录", "登录雪宝账号", Icons.Default.Login, onXueBaoLogin)
                SettingsActionItem("打印测试小票", "打印一张雪宝测试小票", Icons.Default.Receipt, onXueBaoPrintTest)
            }
            Spacer(Modifier.height(PosSpace.lg))
        }
        item { DataManagementItem(onRefreshProducts, onClearCache) }
        item { LogSettingsContent(onViewLogsClick, onUploadLogs) }
        item {
            SettingsSection("帮助与退出") {
                SettingsActionItem("使用帮助", "查看收银台使用指南", Icons.Default.Help, onHelpClick)
                SettingsActionItem("联系客服", "service@support.example", Icons.Default.Email, onContactClick)
                SettingsActionItem("退出系统", "彻底退出收银台程序（含客显屏）", Icons.Default.PowerSettingsNew,
                    iconTint = MaterialTheme.colorScheme.error, onClick = onExitSystemClick)
            }
        }
    }
}
