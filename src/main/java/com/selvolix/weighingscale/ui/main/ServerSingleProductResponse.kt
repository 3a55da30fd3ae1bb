/*
 * Wraps a server reply that carries at most one product, as nullable data.
 */
package com.selvolix.weighingscale.ui.main

data class ServerSingleProductResponse(
    val code: Int,
    val message: String,
    val data: ServerProductData?
)
