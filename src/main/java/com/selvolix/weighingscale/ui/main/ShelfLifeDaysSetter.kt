package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

/**
* Stores the entered text as the shelf life days state.
*/
class ShelfLifeDaysSetter(private val shelfLifeDays: MutableState<String>) : (String) -> Unit {
    /**
     * Keeps the text as typed without parsing it to a number; writing the state recomposes its
     * readers.
     */
    override fun invoke(value: String) {
        shelfLifeDays.value = value
    }
}
