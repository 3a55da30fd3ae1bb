/*
 * Raises PaymentVoiceService.ttsUtteranceStarted when any utterance begins. Done and error events
 * leave the flag unchanged, so this listener never clears it.
 */
package com.selvolix.weighingscale.service

import android.speech.tts.UtteranceProgressListener

class SpeakNowProgressListener : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        PaymentVoiceService.ttsUtteranceStarted = true
    }
    override fun onDone(utteranceId: String?) {}
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {}
}
