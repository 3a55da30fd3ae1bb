/*
 * Presents a MainUiState flow as a flow of settings; each collect call collects the source flow,
 * passing every state through MainActivityOnCreateFlowCollector.
 */
package com.selvolix.weighingscale

import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.ui.main.MainUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MainActivityOnCreateFlowMap(
    private val flow: Flow<MainUiState>,
) : Flow<CashierSettings> {
    override suspend fun collect(collector: FlowCollector<CashierSettings>) =
        flow.collect(MainActivityOnCreateFlowCollector(collector))
}
