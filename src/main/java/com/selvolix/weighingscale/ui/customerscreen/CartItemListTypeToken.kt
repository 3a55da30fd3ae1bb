/*
 * Gson type token that keeps the element type of a cart item list.
 */
package com.selvolix.weighingscale.ui.customerscreen

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.ui.main.CustomerDisplayCartItem

class CartItemListTypeToken : TypeToken<List<CustomerDisplayCartItem>>()
