/*
 * Process-wide counter of open dialogs: pair each open with a close, and check hasOpenAppDialog
 * before automatic navigation.
 */
package com.selvolix.weighingscale.service

/**
 * 全局登记弹窗开启态：只要有 >0 个弹窗正开着，自动跳转前应先判 [hasOpenAppDialog]。
 *
 * 线程安全：openCount 的增减在 synchronized 内进行。
 */
object AppFocusGuard {

    private const val TAG = "AppFocusGuard"

    @Volatile
    private var openCount = 0

    /** 登记：某个弹窗开了。 */
    fun appDialogOpen(where: String) {
        synchronized(this) {
            openCount += 1
            AppLogCollector.i(TAG, "[弹窗焦点 v1.4.447] $where 登记焦点守护（当前 $openCount 个）")
        }
    }

    /** 释放：某个弹窗关了。 */
    fun appDialogClosed(where: String) {
        synchronized(this) {
            // Floor at zero, so an unmatched close cannot drive the count negative and hide a
            // later open dialog.
            if (openCount > 0) openCount -= 1
            AppLogCollector.i(TAG, "[弹窗焦点 v1.4.447] $where 释放焦点守护（剩余 $openCount 个）")
        }
    }

    /** 是否有任意弹窗正开着。 */
    fun hasOpenAppDialog(): Boolean = openCount > 0
}
