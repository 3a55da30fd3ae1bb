package com.selvolix.weighingscale.ui.main

/**
 * Current scale weight reading and whether it is stable.
 */
data class WeightUiState(
    val currentWeight: Double = 0.0,
    val isWeightStable: Boolean = false
)
