/*
 * Top-level update response: a nullable status code and a nullable ModelUpdateData payload.
 */
package com.selvolix.weighingscale.service

data class ModelUpdateResponse(
    val code: Int? = null,
    val data: ModelUpdateData? = null
)
