/*
 * Formats a TTS voice as its name followed by its locale in parentheses.
 */
package com.selvolix.weighingscale.service

import android.speech.tts.Voice

object VoiceNameFormatter : (Voice) -> CharSequence {
    override fun invoke(v: Voice): CharSequence = "${v.name}(${v.locale})"
}
