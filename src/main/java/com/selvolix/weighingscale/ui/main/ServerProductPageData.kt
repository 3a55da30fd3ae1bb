/*
 * Holds one page of products, plus the total count, page number and page size.
 */
package com.selvolix.weighingscale.ui.main

data class ServerProductPageData(
    val list: List<ServerProductData>,
    val total: Int,
    val page: Int,
    val pageSize: Int
)
