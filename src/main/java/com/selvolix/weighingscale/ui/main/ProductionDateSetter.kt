package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

/**
* Stores the entered text as the production date state.
*/
class ProductionDateSetter(private val productionDate: MutableState<String>) : (String) -> Unit {
    /**
     * Keeps the raw text, including empty or partial input; the date is not parsed here.
     */
    override fun invoke(value: String) {
        productionDate.value = value
    }
}
