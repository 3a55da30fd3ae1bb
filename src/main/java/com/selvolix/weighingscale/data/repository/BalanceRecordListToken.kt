/*
 * Gives Gson the full generic type List<BalanceRecord> so deserialized elements keep their type.
 */
package com.selvolix.weighingscale.data.repository

import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.BalanceRecord

class BalanceRecordListToken : TypeToken<List<out BalanceRecord>>()
