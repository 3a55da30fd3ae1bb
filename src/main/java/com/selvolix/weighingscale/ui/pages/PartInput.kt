/*
 * Holds one part's name, weight and price as an immutable value.
 */
package com.selvolix.weighingscale.ui.pages

data class PartInput(val name: String, val weight: Double, val price: Double)
