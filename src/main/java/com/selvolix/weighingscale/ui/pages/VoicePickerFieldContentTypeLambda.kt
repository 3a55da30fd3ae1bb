package com.selvolix.weighingscale.ui.pages

/** Maps an item index to its content type in [androidx.compose.foundation.lazy.items] for the picker. */
private class VoicePickerFieldContentTypeLambda(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or items[i] throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
