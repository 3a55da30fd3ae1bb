/*
 * Has the same shape as the array response: code, message and a nullable product list.
 */
package com.selvolix.weighingscale.ui.main

data class ServerProductResponse(
    val code: Int,
    val message: String,
    val data: List<ServerProductData>?
)
