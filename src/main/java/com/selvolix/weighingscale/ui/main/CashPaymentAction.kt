package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.PaymentMethod

internal class CashPaymentAction(
    private val viewModel: MainViewModel,
) : Function3<Double, Double, String?, Unit> {

    // Only the first amount is passed on; the other arguments are ignored.
    override fun invoke(
        amount: Double,
        tendered: Double,
        note: String?,
    ) {
        // The method is always CASH, and the amount goes through unchanged as a Double.
        viewModel.completePayment(PaymentMethod.CASH, amount)
    }
}
