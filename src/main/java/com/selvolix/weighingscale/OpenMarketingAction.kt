package com.selvolix.weighingscale

import com.selvolix.weighingscale.ui.admin.WebViewActivity

/**
 * Opens the marketing route of the same bundled web page the admin action uses, in
 * WebViewActivity.
 */
internal class OpenMarketingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        WebViewActivity.start(activity, "file:///android_asset/web/index.html#/marketing", "营销中心")
    }
}
