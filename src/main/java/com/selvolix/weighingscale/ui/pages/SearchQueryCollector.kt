/*
 * Collects search strings from a flow. Each value first replaces the text field state, with the
 * selection reset to its default, and then goes to onSearch.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.FlowCollector

internal class SearchQueryCollector(private val onSearch: (String) -> Unit, private val searchQuery: MutableState<TextFieldValue>) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        searchQuery.value = TextFieldValue(value)
        onSearch(value)
    }
}
