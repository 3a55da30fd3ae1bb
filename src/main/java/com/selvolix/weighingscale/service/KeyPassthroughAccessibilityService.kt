/*
 * Hands key events received by the accessibility service to ScanKeyBridge.dispatch when they come
 * from a physical input device, and uses its Boolean result to decide whether the event is
 * consumed; events from other sources return false, so the system delivers them normally.
 */
package com.selvolix.weighingscale.service

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * 按键透传无障碍服务。
 *
 * 通过 AccessibilityService 的 [onKeyEvent] 在系统级接收按键事件（不依赖窗口焦点），
 * 来自真实物理输入设备的按键转交 [ScanKeyBridge] 处理；其余事件返回 false 放行。
 */
class KeyPassthroughAccessibilityService : AccessibilityService() {

    // 本服务不需要读取任何界面内容，故 onAccessibilityEvent 留空。
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit
    override fun onInterrupt() = Unit

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // 只处理 deviceId 有效且为非虚拟设备的按键，其余直接放行给系统
        val dev = event.device
        // A negative deviceId, a null device or a virtual device all count as not physical, and
        // those events pass through.
        if (event.deviceId >= 0 && dev != null && !dev.isVirtual) {
            return ScanKeyBridge.dispatch(event)
        }
        return false
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i("KeyPassthroughA11y", "无障碍按键服务已连接（扫码枪按键走系统级拦截，不依赖窗口焦点）")
    }
}
