package com.selvolix.weighingscale.ui.components

import com.selvolix.weighingscale.service.SystemAlert

/**
 * 告警状态管理 - ViewModel 层
 */

data class AlertState(
    val alerts: List<SystemAlert> = emptyList(),
    val latestAlert: SystemAlert? = null,
    val dismissed: Boolean = false,
    val unresolvedCount: Int = 0,
    val healthScore: Int = 100,
    val error: String? = null,
    val loading: Boolean = false
)
