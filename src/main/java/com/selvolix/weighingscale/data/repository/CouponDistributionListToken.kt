/*
 * Gives Gson the full generic type List<CouponDistribution> so deserialized elements keep their
 * type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.CouponDistribution

class CouponDistributionListToken : TypeToken<List<out CouponDistribution>>()
