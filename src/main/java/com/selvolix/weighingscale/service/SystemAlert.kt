/*
 * Holds one system alert; severity defaults to "medium", detail and resolve_suggestion may be
 * null, and both flags start false.
 */
package com.selvolix.weighingscale.service

data class SystemAlert(
    val id: Long = 0,
    val alert_no: String = "",
    val alert_type: String = "",
    val severity: String = "medium",
    val title: String = "",
    val detail: String? = null,
    val resolve_suggestion: String? = null,
    val is_read: Boolean = false,
    val is_resolved: Boolean = false,
    val created_at: String = ""
)
