/*
 * Wraps a server reply with a code, a message and a nullable product list.
 */
package com.selvolix.weighingscale.ui.main

data class ServerProductArrayResponse(
    val code: Int,
    val message: String,
    val data: List<ServerProductData>?
)
