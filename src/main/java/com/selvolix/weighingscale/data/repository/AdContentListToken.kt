/*
 * Gives Gson the full generic type List<AdContent> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.AdContent

class AdContentListToken : TypeToken<List<out AdContent>>()
