/*
 * Immutable record of one voice log entry.
 */
package com.selvolix.weighingscale.ui.pages

/**
 * Every field has a default, so VoiceLogItem() needs no arguments.
 */
data class VoiceLogItem(
    val rawText: String = "",
    val productName: String = "",
    val price: Double = 0.0,
    val unit: String = "",
    val status: String = "",
    val time: String = ""
)
