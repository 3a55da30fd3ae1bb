/*
 * Holds a drawer's enabled, open and last-opened state, plus optional serial settings.
 */
package com.selvolix.weighingscale.service

data class CashDrawerStatus(
    val isEnabled: Boolean,
    val isOpen: Boolean,
    val lastOpenedTime: Long,
    val serialConfig: SerialConfig? = null
)
