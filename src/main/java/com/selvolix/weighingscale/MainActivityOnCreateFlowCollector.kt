/*
 * Adapts a settings collector to take MainUiState values, forwarding only each state's settings
 * and suspending until the downstream collector accepts them.
 */
package com.selvolix.weighingscale

import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.main.MainUiState

import kotlinx.coroutines.flow.FlowCollector

internal class MainActivityOnCreateFlowCollector(
    private val collector: FlowCollector<CashierSettings>,
) : FlowCollector<MainUiState> {
    override suspend fun emit(value: MainUiState) = collector.emit(value.settings)
}
