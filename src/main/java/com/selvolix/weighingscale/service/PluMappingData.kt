/*
 * Holds PLU mappings and their total; fields left out stay null.
 */
package com.selvolix.weighingscale.service

data class PluMappingData(
    val mappings: List<AiRecognizeService.PluMapping>? = null,
    val total: Int? = null
)
