/*
 * Gives Gson the full generic type List<DeliveryOrder> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.ui.pages.DeliveryOrder

class DeliveryOrderListToken : TypeToken<List<out DeliveryOrder>>()
