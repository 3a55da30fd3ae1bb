/*
 * Fills a lazy list with one AlertListItem for each alert in the current AlertState.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

/**
 * 警报列表内容
 * @param state 警报状态数据
 * @param viewModel 用于处理点击的 AlertViewModel 实例
 */
private class AlertListContent(
    private val state: androidx.compose.runtime.State<AlertState>,
    private val viewModel: AlertViewModel
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        val alerts = state.value.alerts
        // Each item remembers its AlertResolveAction keyed on viewModel and alert, so onResolve
        // stays the same instance across recompositions until either of them changes.
        scope.items(alerts) { alert ->
            val onResolve = remember(viewModel, alert) { AlertResolveAction(viewModel, alert) }
            AlertListItem(
                alert = alert,
                onResolve = onResolve
            )
        }
    }
}
