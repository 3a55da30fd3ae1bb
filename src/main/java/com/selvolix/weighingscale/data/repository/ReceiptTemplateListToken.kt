/*
 * Gives Gson the full generic type List<ReceiptTemplate> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.ReceiptTemplate

class ReceiptTemplateListToken : TypeToken<List<out ReceiptTemplate>>()
