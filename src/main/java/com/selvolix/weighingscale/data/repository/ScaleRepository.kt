/*
 * Wraps a ScaleCommunicationService built from the given Context and forwards connect, disconnect,
 * listener and device-check calls to it unchanged. Connection state and weight readings are the
 * service's StateFlows, read through getters on each access. getLatestData returns the current
 * value of the scaleData flow without suspending or waiting for a new reading.
 */
package com.selvolix.weighingscale.data.repository

import android.content.Context
import com.selvolix.weighingscale.data.scale.ScaleConnectionState
import com.selvolix.weighingscale.data.scale.ScaleData
import com.selvolix.weighingscale.service.ScaleCommunicationService
import kotlinx.coroutines.flow.StateFlow

/**
 * 称重仓库
 */
class ScaleRepository(context: Context) {
    
    /**
     * Each repository constructs its own service object instead of receiving one from outside.
     */
    private val scaleService = ScaleCommunicationService(context)
    
    /**
     * 连接状态流
     */
    val connectionState: StateFlow<ScaleConnectionState>
        get() = scaleService.connectionState
    
    /**
     * 称重数据流
     */
    val scaleData: StateFlow<ScaleData>
        get() = scaleService.scaleData
    
    /**
     * 连接电子秤
     */
    fun connect(): Boolean = scaleService.connect()
    
    /**
     * 断开连接
     */
    fun disconnect() = scaleService.disconnect()
    
    /**
     * 添加数据监听器
     */
    fun addScaleDataListener(listener: (ScaleData) -> Unit) {
        scaleService.addDataListener(listener)
    }
    
    /**
     * 移除数据监听器
     */
    fun removeScaleDataListener(listener: (ScaleData) -> Unit) {
        scaleService.removeDataListener(listener)
    }
    
    /**
     * 检查是否有USB设备
     */
    fun hasUsbDevice(): Boolean = scaleService.hasUsbDevice()
    
    /**
     * 检查是否有任何设备
     */
    fun hasAnyDevice(): Boolean = scaleService.hasDevice()
    
    /**
     * 获取当前称重数据
     */
    fun getLatestData(): ScaleData = scaleService.scaleData.value
}
