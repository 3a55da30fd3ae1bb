/*
 * Adapts togglePart to a zero-argument click callback by capturing its arguments.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.runtime.MutableState

internal class MixedPaymentPartToggle(
    private val onClearVoucher: () -> Unit,
    private val onRequestCoupons: () -> Unit,
    private val selected: MutableState<Set<MixedPart>>,
    private val focusKey: MutableState<String?>,
    private val manual: MutableState<Map<String, String>>,
    private val part: MixedPart,
) : () -> Unit {
    /**
     * Each click forwards the same captured callbacks and MutableState holders, unchanged and in
     * constructor order, so this behaves exactly like calling togglePart directly for this part.
     */
    override fun invoke() =
        togglePart(onClearVoucher, onRequestCoupons, selected, focusKey, manual, part)
}
