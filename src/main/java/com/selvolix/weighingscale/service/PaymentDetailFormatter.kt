/*
 * Builds speech text for a payment: the method's display name followed directly by the amount in
 * Chinese.
 */
package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.Payment

object PaymentDetailFormatter : (Payment) -> CharSequence {
    override fun invoke(p: Payment): CharSequence = p.method.displayName + PaymentVoiceService.amountToChinese(p.amount)
}
