/*
 * Gives Gson the full generic type List<CouponTemplate> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.CouponTemplate

class CouponTemplateListToken : TypeToken<List<out CouponTemplate>>()
