/*
 * Deducts store-code batches for a cart snapshot, handing deductStoreCodeBatches only the
 * settings' branchId.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.data.model.CashierSettings

internal suspend fun MainViewModel.deductStoreCodeBatchesBlock(cartItemsSnapshot: List<CartItem>, settings: CashierSettings) {
        deductStoreCodeBatches(cartItemsSnapshot, settings.branchId)
    }
