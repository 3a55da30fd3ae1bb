/*
 * Wraps a server reply whose nullable data is one page of products.
 */
package com.selvolix.weighingscale.ui.main

data class ServerProductPageResponse(
    val code: Int,
    val message: String,
    val data: ServerProductPageData?
)
