/*
 * Builds a LazyListScope extension lambda that adds one list item holding the about-and-help
 * section of the settings screen. The branch, register, cashier and server rows are read from
 * CashierSettings. The login, logout, account-switch and exit rows appear only when their
 * callbacks are non-null. Tapping those rows never calls the callbacks; it only sets the caller's
 * MutableState flag to true, so the caller must observe these flags and host the matching
 * confirmation dialogs. The update actions come from checkUpdateAction and downloadInstallAction
 * and are remembered across recompositions.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvolix.weighingscale.data.model.CashierSettings

/** 设置页关于与帮助区块 */
internal fun settingsAboutBlock(
    settings: CashierSettings,
    onLoginCashier: ((String, String, (Boolean, String) -> Unit) -> Unit)?,
    onLogout: (() -> Unit)?,
    onSwitchAccount: (() -> Unit)?,
    onExitSystem: (() -> Unit)?,
    appContext: Context,
    onDismiss: () -> Unit,
    showLoginDialog: MutableState<Boolean>,
    showLogoutConfirm: MutableState<Boolean>,
    showSwitchAccountConfirm: MutableState<Boolean>,
    showExitSystemConfirm: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
    item {
        SettingsSection("关于与帮助") {
            SettingsInfoItem("分店名称", settings.branchName.ifEmpty { "未设置" })
            SettingsInfoItem("收银机号", settings.registerNo.ifEmpty { "未设置" })
            // With a login callback the cashier row becomes tappable and opens the login dialog;
            // without one it is a read-only info row.
            if (onLoginCashier != null) {
                SettingsActionItem(
                    "收银员登录",
                    settings.cashierName.ifEmpty { "未登录，点击登录" },
                    Icons.Default.Person,
                ) { showLoginDialog.value = true }
            } else {
                SettingsInfoItem("收银员", settings.cashierName.ifEmpty { "未登录" })
            }
            // Both conditions are needed. For example, when cashierName is empty the logout row
            // stays hidden even if onLogout is supplied.
            if (settings.cashierName.isNotEmpty() && onLogout != null) {
                SettingsActionItem(
                    "退出登录",
                    "临时退出到登录页（本机已记住账号，下次启动自动登录）",
                    Icons.Default.Close,
                    iconTint = MaterialTheme.colorScheme.error,
                ) { showLogoutConfirm.value = true }
            }
            if (onSwitchAccount != null) {
                SettingsActionItem(
                    "更换账号登录",
                    "清除本机登录记忆，重新输入其它员工工号密码",
                    Icons.Default.Person,
                    iconTint = MaterialTheme.colorScheme.primary,
                ) { showSwitchAccountConfirm.value = true }
            }
            if (onExitSystem != null) {
                SettingsActionItem(
                    "退出系统",
                    "彻底退出收银台程序（含客显屏）",
                    Icons.Default.PowerSettingsNew,
                    iconTint = MaterialTheme.colorScheme.error,
                ) { showExitSystemConfirm.value = true }
            }
            val systemUpdate = Icons.Default.SystemUpdate
            // Keying remember on appContext and onDismiss rebuilds the action only when one of
            // them changes. A caller that passes a new onDismiss lambda on every recomposition
            // therefore gets a fresh action each time.
            val checkUpdate = remember(appContext, onDismiss) { checkUpdateAction(appContext, onDismiss) }
            val downloadInstall = remember(appContext, onDismiss) { downloadInstallAction(appContext, onDismiss) }
            val cloudUpload = Icons.Default.CloudUpload
            SettingsActionItem(
                "APP版本",
                "当前 v1.4.449，点击检查更新",
                systemUpdate, checkUpdate,
            )
            SettingsActionItem(
                "下载安装最新版本",
                "直接下载并安装最新版（不依赖升级弹窗，收银员一键操作）",
                cloudUpload, downloadInstall,
            )
            // Only checks whether a server URL is stored, not whether the server is reachable.
            SettingsInfoItem("服务器状态", if (settings.serverUrl.isNotEmpty()) "已配置" else "未配置")
            SettingsActionItem("使用帮助", "查看收银台使用指南", Icons.Default.Help, helpAction())
            SettingsActionItem("联系客服", "service@helpdesk.example", Icons.Default.Email, contactAction())
        }
        // The spacer sits inside the same list item, below the section, so it scrolls together
        // with it.
        Spacer(Modifier.height(16.dp))
    }
}
