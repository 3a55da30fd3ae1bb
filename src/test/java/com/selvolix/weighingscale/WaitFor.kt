package com.selvolix.weighingscale

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** 等到条件成立，最多 30 秒，超时即失败：每轮把主 Looper 的时钟推进 100 ms，投回主线程（含延时投递）的回调与协程随之运行 */
internal fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
