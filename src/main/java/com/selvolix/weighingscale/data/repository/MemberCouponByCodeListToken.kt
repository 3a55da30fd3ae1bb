/*
 * Gives Gson the full generic type List<MemberCoupon> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.MemberCoupon

class MemberCouponByCodeListToken : TypeToken<List<out MemberCoupon>>()
