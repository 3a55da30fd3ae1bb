package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.CartItem

/**
 * Returns a callback that accepts a cart item and ignores it.
 */
private fun CartSectionItemCallback(): (CartItem) -> Unit = {}
