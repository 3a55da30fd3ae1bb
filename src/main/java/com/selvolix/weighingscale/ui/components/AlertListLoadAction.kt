/*
 * Wraps loading the alerts of one fixed branch ID as a no-argument callback.
 */
package com.selvolix.weighingscale.ui.components

// 加载指定分支的警报列表
private class AlertListLoadAction(
    private val viewModel: AlertViewModel,
    private val branchId: String
) : () -> Unit {
    override fun invoke() {
        viewModel.loadAlerts(branchId)
    }
}
