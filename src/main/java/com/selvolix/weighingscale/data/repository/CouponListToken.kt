/*
 * Gives Gson the full generic type List<Coupon> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Coupon

class CouponListToken : TypeToken<List<out Coupon>>()
