/*
 * Serves as a DisposableEffect body: when the drawer password dialog enters composition it reports
 * an open app dialog to AppFocusGuard, and the returned result reports it closed on dispose, both
 * using the same label.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.selvolix.weighingscale.service.AppFocusGuard

/** 开箱密码弹窗挂载期间登记 APP 弹窗守卫。 */
internal object DrawerPasswordDialogEffect : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        AppFocusGuard.appDialogOpen("\u5f00\u7bb1\u5bc6\u7801\u5f39\u7a97")
        return object : DisposableEffectResult {
            override fun dispose() {
                AppFocusGuard.appDialogClosed("\u5f00\u7bb1\u5bc6\u7801\u5f39\u7a97")
            }
        }
    }
}
