/*
 * Gives Gson the full generic type List<CouponRedemption> so deserialized elements keep their
 * type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.CouponRedemption

class TotalRedeemedCountListToken : TypeToken<List<out CouponRedemption>>()
