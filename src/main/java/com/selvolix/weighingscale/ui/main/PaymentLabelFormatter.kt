/*
 * Builds one comma-separated label from payments, each as method display name, a colon, then
 * amount.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Payment

fun combinedPaymentLabel(payments: List<Payment>): String =
    payments.joinToString(", ") {
                                        "${it.method.displayName}:${it.amount}"
                                    }
