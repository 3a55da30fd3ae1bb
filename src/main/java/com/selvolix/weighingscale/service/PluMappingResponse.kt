/*
 * Wraps a response code and PLU mapping data; both fields default to null.
 */
package com.selvolix.weighingscale.service

data class PluMappingResponse(
    val code: Int? = null,
    val data: PluMappingData? = null
)
