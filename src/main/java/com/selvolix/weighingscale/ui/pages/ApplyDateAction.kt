/*
 * Callable that commits the date picker's choice: it formats the selected day into the production
 * date text, then hides the picker.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class ApplyDateAction(
    private val ds: DatePickerState,
    private val productionDate: MutableState<String>,
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no selection the production date stays as it was; millis 0 formats in UTC as
        // 1970-01-01.
        ds.selectedDateMillis?.let { ms ->
            writeProductionDate(productionDate, SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms)))
        }
        writeShowDatePicker(showDatePicker, false)
    }
}
