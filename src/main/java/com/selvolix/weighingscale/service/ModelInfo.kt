/*
 * Describes one downloadable model as read from JSON; snake_case keys map through SerializedName,
 * and every field is nullable.
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

data class ModelInfo(
    @SerializedName("model_name")
    val modelName: String? = null,
    val version: String? = null,
    @SerializedName("file_url")
    val fileUrl: String? = null,
    @SerializedName("file_size")
    val fileSize: Long? = null,
    @SerializedName("file_hash")
    val fileHash: String? = null,
    val accuracy: Double? = null
)
