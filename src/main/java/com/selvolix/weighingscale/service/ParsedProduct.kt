/*
 * Parsed product fields, each with a default when none is given.
 */
package com.selvolix.weighingscale.service

data class ParsedProduct(
    val name: String = "",
    val price: Double = 0.0,
    val unit: String = "斤",
    val category: String = "散称"
)
