package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Payment

/**
 * Maps a payment to its method's display name, in the shape joinToString's transform accepts.
 */
internal object OrderPaymentNames : Function1<Payment, CharSequence> {
    override fun invoke(it: Payment): CharSequence {
        return it.method.displayName
    }
}
