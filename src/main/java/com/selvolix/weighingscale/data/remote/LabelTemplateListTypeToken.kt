/*
 * Captures the List<LabelTemplate> type so Gson can deserialize generic lists.
 */
package com.selvolix.weighingscale.data.remote

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.LabelTemplate

class LabelTemplateListTypeToken : TypeToken<List<LabelTemplate>>()
