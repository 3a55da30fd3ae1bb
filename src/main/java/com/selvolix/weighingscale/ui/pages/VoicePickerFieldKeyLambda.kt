/*
 * Maps an item index to the key that key returns for that item.
 */
package com.selvolix.weighingscale.ui.pages

private class VoicePickerFieldKeyLambda(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
