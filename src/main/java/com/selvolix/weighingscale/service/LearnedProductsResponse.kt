/*
 * Envelope holding a numeric code and the learned-products payload, both nullable.
 */
package com.selvolix.weighingscale.service

data class LearnedProductsResponse(
    val code: Int? = null,
    val data: LearnedProductsData? = null
)
