/*
 * Immutable state with the voice text, the parsing and confirming flags, the optional parse
 * result, the confirmed flag and the history log. Every field has a default, so
 * VoiceProductState() starts empty.
 */
package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.service.VoiceParseResult

data class VoiceProductState(
    val voiceText:      String               = "",
    val isParsing:      Boolean              = false,
    val parseResult:    VoiceParseResult?    = null,
    val isConfirming:   Boolean              = false,
    val confirmed:      Boolean              = false,
    val history:        List<VoiceLogItem>   = emptyList(),
)
