/*
 * Describes a model update as plain values, each defaulting to an empty string, zero or an empty
 * list.
 */
package com.selvolix.weighingscale.service

data class ModelUpdateInfo(
    val version: String = "",
    val model_type: String = "",
    val file_url: String = "",
    val file_size: Long = 0,
    val file_hash: String = "",
    val accuracy: Double = 0.0,
    val inference_time_ms: Int = 0,
    val labels: List<String> = emptyList()
)
