package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.service.SystemAlert

/**
 * 处理警报点击回调
 * @param viewModel AlertViewModel 实例
 * @param alert 要处理的警报数据
 */
internal class AlertResolveAction(
    private val viewModel: AlertViewModel,
    private val alert: SystemAlert
) : () -> Unit {
    /**
     * Resolves by id with the fixed note "已处理"; no other alert field is passed.
     */
    override fun invoke() {
        viewModel.resolveAlert(alert.id, "已处理")
    }
}
