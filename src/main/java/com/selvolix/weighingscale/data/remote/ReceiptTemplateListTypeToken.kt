/*
 * Captures the List<ReceiptTemplate> type so Gson can deserialize generic lists.
 */
package com.selvolix.weighingscale.data.remote

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.ReceiptTemplate

class ReceiptTemplateListTypeToken : TypeToken<List<ReceiptTemplate>>()
