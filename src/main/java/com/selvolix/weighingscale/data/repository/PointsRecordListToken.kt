/*
 * Gives Gson the full generic type List<PointsRecord> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.PointsRecord

class PointsRecordListToken : TypeToken<List<out PointsRecord>>()
