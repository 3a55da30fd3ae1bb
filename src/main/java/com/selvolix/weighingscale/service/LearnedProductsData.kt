/*
 * Gson-parsed payload of learned products; JSON "total_products" fills totalProducts, and absent
 * fields stay null.
 */
package com.selvolix.weighingscale.service

import com.google.gson.annotations.SerializedName

data class LearnedProductsData(
    val products: List<AiRecognizeService.LearnedProduct>? = null,
    @SerializedName("total_products") val totalProducts: Int? = null,
    val ready: Int? = null
)
