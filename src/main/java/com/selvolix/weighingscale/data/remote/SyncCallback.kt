/*
 * Receives a sync's start, current/total progress, success and error notifications.
 */
package com.selvolix.weighingscale.data.remote

/**
 * 同步回调接口
 */
interface SyncCallback {
    fun onStart()
    fun onProgress(current: Int, total: Int, message: String)
    fun onSuccess()
    fun onError(message: String)
}
