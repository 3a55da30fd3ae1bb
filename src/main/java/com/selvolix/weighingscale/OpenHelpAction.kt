package com.selvolix.weighingscale

import com.selvolix.weighingscale.ui.admin.WebViewActivity

/**
 * Shows the help page packaged in the app assets in WebViewActivity, with a fixed title.
 */
internal class OpenHelpAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        WebViewActivity.start(activity, "file:///android_asset/help/index.html", "使用帮助")
    }
}
