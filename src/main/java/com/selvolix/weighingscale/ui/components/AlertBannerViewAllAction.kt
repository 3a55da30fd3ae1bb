/*
 * Wraps a view-all callback as a function object that forwards each invocation unchanged.
 */
package com.selvolix.weighingscale.ui.components

/**
 * 横幅“查看全部”点击回调
 * @param onViewAll 点击时的回调
 */
private class AlertBannerViewAllAction(
    private val onViewAll: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onViewAll()
    }
}
