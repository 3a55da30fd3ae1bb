/*
 * Builds the settings bottom-sheet content by wiring each SettingsContent callback to a view model
 * call, an outer callback or a shared visibility flag. The class keeps no state of its own.
 * Visibility is shared with the caller through the MutableState flags it receives:
 * showSettingsSheet closes the sheet, and showDeviceManagement and showLogView open other views.
 * Settings changes, logout, account switching and plain dismissal are handed to separate action
 * objects.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 主界面设置底部弹窗内容
 */
class MainScreenSettingsContent(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val onSettingClick: () -> Unit,
    private val onHelpClick: () -> Unit,
    private val onContactClick: () -> Unit,
    private val onUploadLogs: () -> Unit,
    private val onExitSystem: () -> Unit,
    private val uiState: State<MainUiState>,
    private val showSettingsSheet: MutableState<Boolean>,
    private val showDeviceManagement: MutableState<Boolean>,
    private val showLogView: MutableState<Boolean>
) {
    /**
     * This is a ColumnScope extension, so callers must invoke it from inside a Column content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // Reading uiState.value during composition subscribes this function to the state, so a new
        // settings object triggers recomposition with fresh values.
        val settings = uiState.value.settings
        
        // Handlers that open something else set showSettingsSheet to false first, while log upload
        // closes the sheet only after onUploadLogs returns. Scale priority, cache clearing and
        // product refresh leave the sheet open, and help and contact are passed through unchanged.
        // Each Toast is shown as soon as its view model call returns, not when the work completes.
        // The XueBao status check ignores its three arguments, and login passes no-op success and
        // failure callbacks.
        SettingsContent(
            settings = settings,
            onScalePriorityChange = { viewModel.updateScalePriorityFirst(it) },
            onClearCache = {
                viewModel.clearCache()
                Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show()
            },
            onRefreshProducts = {
                viewModel.refreshProducts()
                Toast.makeText(context, "正在刷新商品...", Toast.LENGTH_SHORT).show()
            },
            onCameraScanClick = {
                showSettingsSheet.value = false
            },
            onDeviceManagementClick = {
                showSettingsSheet.value = false
                showDeviceManagement.value = true
            },
            onSettingClick = {
                showSettingsSheet.value = false
                onSettingClick()
            },
            onHelpClick = onHelpClick,
            onContactClick = onContactClick,
            onPrinterManagementClick = {
                showSettingsSheet.value = false
                viewModel.showTemplateManagement()
            },
            onRebindTerminalClick = {
                showSettingsSheet.value = false
                viewModel.openStoreCodeDialog()
            },
            onViewLogsClick = {
                showSettingsSheet.value = false
                showLogView.value = true
            },
            onUploadLogs = {
                onUploadLogs()
                showSettingsSheet.value = false
            },
            onXueBaoCheckStatus = { _, _, _ -> viewModel.checkXueBaoStatus() },
            onXueBaoLogin = {
                showSettingsSheet.value = false
                viewModel.xueBaoLogin(
                    onSuccess = { _, _ -> },
                    onFail = { _ -> }
                )
            },
            onXueBaoPrintTest = {
                showSettingsSheet.value = false
                viewModel.printXueBaoTestTicket()
            },
            onExitSystemClick = {
                showSettingsSheet.value = false
                onExitSystem()
            },
            onSettingsChange = UpdateCashierSettings(viewModel),
            onLogout = LogoutAndClose(viewModel, showSettingsSheet),
            onSwitchAccount = SwitchAccountAndClose(viewModel, showSettingsSheet),
            onDismiss = CloseSettingsSheet(showSettingsSheet),
        )
    }
}
