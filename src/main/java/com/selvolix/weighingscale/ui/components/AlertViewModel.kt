/*
 * Keeps one AlertState flow current from the sync manager's alert fetches. startPolling fetches at
 * once and then every 30 seconds, deriving the latest unresolved alert, the unresolved count and a
 * health score. loadAlerts refreshes only the list, count and error. resolveAlert reports to the
 * manager and then patches the local list. dismissBanner sets a flag that polling keeps while the
 * latest alert id stays the same.
 */
package com.selvolix.weighingscale.ui.components

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.selvolix.weighingscale.service.OfflineSyncManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 告警状态 ViewModel
 */
class AlertViewModel(application: Application) : AndroidViewModel(application) {

    private val syncManager = OfflineSyncManager.getInstance(application)
    private val _state = MutableStateFlow(AlertState())
    val state: StateFlow<AlertState> = _state.asStateFlow()
    /**
     * Held so a later startPolling call can cancel the running loop before starting another.
     */
    private var pollingJob: Job? = null

    /**
     * 启动定期拉取告警（每 30 秒）。
     */
    fun startPolling(branchId: String) {
        // Each call replaces the previous loop, which otherwise stops when viewModelScope is cancelled.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                val alerts = syncManager.fetchAlerts(branchId)
                val unresolved = alerts.filter { !it.is_resolved }
                // The banner shows the first unresolved alert in the order fetchAlerts returns
                // them.
                val latest = unresolved.firstOrNull()
                val unresolvedCount = unresolved.size
                // Each unresolved critical alert costs 10 points and each high one 5, e.g. 2
                // critical and 3 high give 100 - 20 - 15 = 65. The floor keeps 11 critical alerts
                // at 0 instead of -10.
                val score = (100
                    - alerts.count { it.severity == "critical" && !it.is_resolved } * 10
                    - alerts.count { it.severity == "high" && !it.is_resolved } * 5
                ).coerceAtLeast(0)

                _state.update { current ->
                    current.copy(
                        alerts = alerts,
                        latestAlert = latest,
                        // 告警 ID 不变时保持原 dismissed 状态，避免重复显示
                        dismissed = if (latest != null && current.latestAlert?.id == latest.id) current.dismissed else false,
                        unresolvedCount = unresolvedCount,
                        healthScore = score,
                        error = syncManager.lastAlertError,
                        loading = false
                    )
                }
                // The wait comes after the update, so the first fetch happens immediately.
                delay(30_000L)
            }
        }
    }

    /**
     * 手动刷新告警列表
     */
    fun loadAlerts(branchId: String) {
        // latestAlert and healthScore are not recomputed here; they change on the next poll or on
        // resolveAlert.
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            val alerts = syncManager.fetchAlerts(branchId)
            val unresolvedCount = alerts.count { !it.is_resolved }
            _state.update {
                it.copy(
                    alerts = alerts,
                    unresolvedCount = unresolvedCount,
                    error = syncManager.lastAlertError,
                    loading = false
                )
            }
        }
    }

    /**
     * 手动关闭告警横幅
     */
    fun dismissBanner() {
        _state.update { it.copy(dismissed = true) }
    }

    /**
     * 处理告警（标记已处理）
     */
    fun resolveAlert(alertId: Long, note: String) {
        viewModelScope.launch {
            syncManager.resolveAlert(alertId, note)
            _state.update { current ->
                val updated = current.alerts.map {
                    if (it.id == alertId) it.copy(is_resolved = true) else it
                }
                // Clearing latestAlert hides a resolved banner without waiting for the next poll;
                // dismissed is left unchanged.
                val latest = if (current.latestAlert?.id == alertId) null else current.latestAlert
                val count = updated.count { !it.is_resolved }
                current.copy(
                    alerts = updated,
                    latestAlert = latest,
                    unresolvedCount = count
                )
            }
        }
    }
}
