package com.selvolix.weighingscale.service

import android.os.Handler
import android.os.Looper

/** 提供主线程 Handler 的默认值，供 Service 使用 */
object MainHandlerProvider : () -> Handler {
    /**
     * Each call creates a new Handler bound to the main looper.
     */
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
