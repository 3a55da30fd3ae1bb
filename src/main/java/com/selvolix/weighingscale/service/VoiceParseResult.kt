/*
 * Holds an optional parsed product, its confidence text and a suggestion; review stays required
 * unless set false.
 */
package com.selvolix.weighingscale.service

data class VoiceParseResult(
    val parsed: ParsedProduct? = null,
    val confidence: String = "0%",
    val needs_review: Boolean = true,
    val suggestion: String = ""
)
