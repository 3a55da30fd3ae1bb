/*
 * Runs after the update prompt overlay has been rendered: it logs the offered version next to a
 * fixed local version string, then calls the activity's registered shown-callback.
 */
package com.selvolix.weighingscale

import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.util.AppUpdater
import kotlinx.coroutines.CoroutineScope

internal class UpdatePromptShown(
    private val activity: MainActivity,
    private val updateInfo: AppUpdater.VersionInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppLogCollector.i(
            activity.TAG,
            "[升级提示 v1.4.436] 浮层已渲染（层级已修复，应可见）: " +
                "v${updateInfo.version} 本地=v1.4.449"
        )
        // The safe call means nothing runs when no callback is registered.
        activity.updatePromptShownCallback?.invoke()
    }
}
