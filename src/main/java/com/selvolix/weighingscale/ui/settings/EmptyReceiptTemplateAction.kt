/*
 * Singleton ReceiptTemplate callback that ignores its argument; invoking it has no effect.
 */
package com.selvolix.weighingscale.ui.settings

import com.selvolix.weighingscale.data.model.ReceiptTemplate

private object EmptyReceiptTemplateAction : (ReceiptTemplate) -> Unit {
    override fun invoke(it: ReceiptTemplate) = Unit
}
