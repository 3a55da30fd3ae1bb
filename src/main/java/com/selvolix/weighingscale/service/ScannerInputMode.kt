package com.selvolix.weighingscale.service

import java.util.concurrent.ConcurrentHashMap

/**
 * 条码扫描枪输入模式管理器
 * 用于在页面获取焦点时暂停拦截扫描输入，失焦时恢复拦截
 */
object ScannerInputMode {
    // 使用 @Volatile 保证多线程可见性
    @Volatile
    var suspendIntercept: Boolean = false
        private set

    // 所有已注册的聚焦 key 集合，用于释放 token
    private val focusedKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * 页面获取/失去焦点时调用
     * @param key 页面唯一标识（使用 UUID.randomUUID().toString()）
     * @param focused true=获取焦点（暂停拦截），false=失去焦点（恢复拦截）
     */
    fun onFocusChanged(key: String, focused: Boolean) {
        // Several keys can be focused at once, so interception stays suspended until every key has
        // lost focus or been released. Adding a key that is already present changes nothing.
        if (focused) {
            // 获得焦点时，加入集合
            focusedKeys.add(key)
        } else {
            // 失去焦点时，从集合移除
            focusedKeys.remove(key)
        }
        // 基于集合是否为空判断拦截状态
        suspendIntercept = focusedKeys.isNotEmpty()
    }

    /**
     * 由 Composable dispose 时调用，确保页面移除时状态正确清理
     * @param key 与 onFocusChanged 使用的 key 保持一致
     */
    fun release(key: String) {
        // Removing a key that is not in the set is harmless. The flag is recomputed from the set
        // either way.
        focusedKeys.remove(key)
        suspendIntercept = focusedKeys.isNotEmpty()
    }

    /**
     * 重置所有状态
     */
    fun reset() {
        focusedKeys.clear()
        suspendIntercept = false
    }
}
