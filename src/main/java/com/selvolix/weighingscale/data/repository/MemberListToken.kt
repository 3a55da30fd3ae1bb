/*
 * Gives Gson the full generic type List<Member> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Member

class MemberListToken : TypeToken<List<out Member>>()
