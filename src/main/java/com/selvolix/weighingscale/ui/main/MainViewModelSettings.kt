/*
 * Settings-panel actions on MainViewModel that write into _uiState. The XueBao entries only raise
 * a toast. The server check sets serverStatus at once and then settles it to Connected or
 * Disconnected from a coroutine on Dispatchers.IO.
 */
package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 设置面板：电子秤优先 */
fun MainViewModel.updateScalePriorityFirst(enabled: Boolean) = updateSettings(uiState.value.settings.copy(scalePriorityFirst = enabled))

/** 雪宝：本版没有它的接口或设备可依，各入口只提示未接入 */
fun MainViewModel.checkXueBaoStatus() = _uiState.update { it.copy(toastMessage = "雪宝未接入") }

fun MainViewModel.xueBaoLogin(onSuccess: (String, String) -> Unit, onFail: (String) -> Unit) {
    // The toast is raised first and then onFail runs; onSuccess is never called.
    checkXueBaoStatus(); onFail("雪宝未接入")
}

fun MainViewModel.printXueBaoTestTicket() = checkXueBaoStatus()

/** 服务器连接状态：未配置地址为 NotConfigured，否则以 /health 检测；未连通时先显示检测中 */
fun MainViewModel.checkServerStatus() {
    // Returning here means no network check is launched when the base URL is blank.
    if (networkClient.baseUrl.isBlank()) return _uiState.update { it.copy(serverStatus = ServerStatus.NotConfigured) }
    // A status that is already Connected is kept while the recheck runs; any other status shows
    // Checking.
    _uiState.update { if (it.serverStatus == ServerStatus.Connected) it else it.copy(serverStatus = ServerStatus.Checking) }
    viewModelScope.launch(Dispatchers.IO) {
        val ok = networkClient.isNetworkAvailable()
        // The result replaces whatever status is current when the check finishes.
        _uiState.update { it.copy(serverStatus = if (ok) ServerStatus.Connected else ServerStatus.Disconnected) }
    }
}
