package com.selvolix.weighingscale.ui.main

import kotlinx.coroutines.flow.update

/** 设置面板：电子秤优先 */
fun MainViewModel.updateScalePriorityFirst(enabled: Boolean) = updateSettings(uiState.value.settings.copy(scalePriorityFirst = enabled))

/** 雪宝：本版没有它的接口或设备可依，各入口只提示未接入 */
fun MainViewModel.checkXueBaoStatus() = _uiState.update { it.copy(toastMessage = "雪宝未接入") }

fun MainViewModel.xueBaoLogin(onSuccess: (String, String) -> Unit, onFail: (String) -> Unit) {
    checkXueBaoStatus(); onFail("雪宝未接入")
}

fun MainViewModel.printXueBaoTestTicket() = checkXueBaoStatus()
