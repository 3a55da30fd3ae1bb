/*
 * Supplies a cart-item callback that ignores its item and does nothing.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CartItem

internal fun CartSectionItemCallback(): (CartItem) -> Unit = {}
