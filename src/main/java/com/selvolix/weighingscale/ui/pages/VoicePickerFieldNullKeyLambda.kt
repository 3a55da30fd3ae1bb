package com.selvolix.weighingscale.ui.pages

/** Default content type of [androidx.compose.foundation.lazy.items] for the picker's items. */
private object VoicePickerFieldNullKeyLambda : Function1<String, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: String): Nothing? = null
}
