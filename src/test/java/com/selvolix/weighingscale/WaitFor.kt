/*
 * Provides two helpers for Robolectric tests whose work crosses threads. waitFor polls a condition
 * while advancing the main Looper's clock. ApplySnapshotWrites makes Compose state written off the
 * main thread get applied on that Looper.
 */
package com.selvolix.weighingscale

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.rules.ExternalResource
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** 等到条件成立，最多 30 秒，超时即失败：每轮把主 Looper 的时钟推进 100 ms，投回主线程（含延时投递）的回调与协程随之运行 */
internal fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        // idleFor runs every message due within the next 100 ms of the paused Looper's clock, so
        // delayed posts fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        // A short real sleep gives background threads time to progress between polls.
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * 主线程外写入的 Compose 状态（如登录回调在 IO 线程写登录页的状态）由 GlobalSnapshotManager 经静态的
 * AndroidUiDispatcher.Main 提交。Robolectric 在两个测试之间清空主 Looper：若上一测试结束时那条消息还在队列里，
 * 该调度器再不投递，之后的写入一直待提交，下一个测试在 Compose 规则开头的 runUntilIdle 里空转。
 * 本规则开头先提交遗留的写入，测试期间把这类写入投到本测试的主 Looper 上提交。
 */
class ApplySnapshotWrites : ExternalResource() {
    private var handle: ObserverHandle? = null
    override fun before() {
        Snapshot.sendApplyNotifications()
        val main = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean(false)
        handle = Snapshot.registerGlobalWriteObserver {
            // The flag merges a burst of writes into one posted apply; it is cleared before
            // applying, so a write during the apply schedules another post.
            if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
        }
    }
    override fun after() { handle?.dispose() }
}
