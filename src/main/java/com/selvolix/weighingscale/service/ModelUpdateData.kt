/*
 * Wraps the has_model flag and optional model details from JSON.
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

data class ModelUpdateData(
    @SerializedName("has_model")
    val hasModel: Boolean = false,
    val model: ModelInfo? = null
)
