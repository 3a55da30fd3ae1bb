/*
 * Disposable effect that reports the exchange dialog as open to AppFocusGuard when it enters
 * composition and as closed on disposal, using the same label both times.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.selvolix.weighingscale.service.AppFocusGuard

internal object MainScreenExchangeDialogEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = scope.run {
        AppFocusGuard.appDialogOpen("兑奖中心弹窗")
        onDispose { AppFocusGuard.appDialogClosed("兑奖中心弹窗") }
    }
}
