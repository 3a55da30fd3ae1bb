/*
 * Supplies the play-thread Handler, or a main-looper Handler when ensurePlayThread returns null.
 */
package com.selvolix.weighingscale.service

import android.os.Handler
import android.os.Looper

/** 提供播放线程 Handler 的默认值，供 Service 使用 */
object PlayHandlerProvider : () -> Handler {
    override fun invoke(): Handler = PaymentVoiceService.ensurePlayThread() ?: Handler(Looper.getMainLooper())
}
