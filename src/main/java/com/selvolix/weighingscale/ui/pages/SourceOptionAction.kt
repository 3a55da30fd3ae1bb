/*
 * Click callback that sets the source state to the option string captured when built.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class SourceOptionAction(
    private val s: String,
    private val sourceState: MutableState<String>
): () -> Unit {
    override fun invoke() {
        sourceState.value = s
    }
}
