/*
 * Wraps AlertViewModel.dismissBanner as a reusable no-argument callback for closing the alert
 * banner.
 */
package com.selvolix.weighingscale.ui.components

/**
 * 警报横幅关闭回调
 * @param viewModel AlertViewModel 实例
 */
internal class AlertDismissBannerAction(
    private val viewModel: AlertViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissBanner()
    }
}
