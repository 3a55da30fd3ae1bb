/*
 * A no-argument callback that calls MainViewModel.loadDeliveries on every invocation.
 */
package com.selvolix.weighingscale.ui.main

class LoadDeliveriesHandler(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadDeliveries()
    }
}
