package com.selvolix.weighingscale.data.service

import java.util.Calendar

/** The calendar context a promotion is evaluated against. */
data class PromotionContext(
    val now: Long = System.currentTimeMillis(),
    /** Calendar.SUNDAY..SATURDAY mapped to 0..6. */
    val weekday: Int = 0,
    /** Minutes since local midnight, 0..1439. */
    val minuteOfDay: Int = 0,
) {
    companion object {
        /** Builds a context for the given time. */
        fun of(now: Long = System.currentTimeMillis()): PromotionContext {
            // The default time zone applies, so weekday and minuteOfDay are local time.
            val cal = Calendar.getInstance().apply { timeInMillis = now }
            // Calendar.DAY_OF_WEEK is 1=Sunday..7=Saturday; shifted to 0=Sunday..6=Saturday.
            val weekday = cal.get(Calendar.DAY_OF_WEEK) - 1
            // HOUR_OF_DAY is 0..23; e.g. 14:30 gives 14*60+30 = 870.
            val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            return PromotionContext(now = now, weekday = weekday, minuteOfDay = minuteOfDay)
        }
    }
}
