/*
 * Gives Gson the full generic type List<Order> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Order

class OrdersFileListToken : TypeToken<List<out Order>>()
