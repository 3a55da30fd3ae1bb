/*
 * Gives Gson the full generic type List<Promotion> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Promotion

class PromotionListToken : TypeToken<List<out Promotion>>()
