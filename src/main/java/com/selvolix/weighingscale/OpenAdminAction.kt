package com.selvolix.weighingscale

import com.selvolix.weighingscale.ui.admin.WebViewActivity

/**
 * Opens the admin route of a bundled asset web page in WebViewActivity under a fixed title.
 */
internal class OpenAdminAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        WebViewActivity.start(activity, "file:///android_asset/web/index.html#/admin", "管理后台")
    }
}
