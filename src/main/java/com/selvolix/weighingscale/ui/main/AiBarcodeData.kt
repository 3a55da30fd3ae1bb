/*
 * Holds nullable product fields that Gson deserializes.
 */
package com.selvolix.weighingscale.ui.main

import com.google.gson.annotations.SerializedName

/**
 * Gson fills image from the key image or image_url, and suggestPrice from suggest_price.
 */
data class AiBarcodeData(
    val name: String?,
    val category: String?,
    val brand: String?,
    val spec: String?,
    val price: String?,
    @SerializedName(value = "image", alternate = ["image_url"])
    val image: String? = null,
    @SerializedName("suggest_price") val suggestPrice: String? = null
)
