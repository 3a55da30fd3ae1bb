/*
 * Gives Gson the full generic type List<LabelTemplate> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.LabelTemplate

class LabelTemplateListToken : TypeToken<List<out LabelTemplate>>()
