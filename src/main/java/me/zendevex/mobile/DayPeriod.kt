package me.zendevex.mobile

import kotlin.math.abs

enum class DayPeriod(val label: String, val start: String, val end: String) {
    MORNING("上午", "09:00", "11:00"),
    AFTERNOON("下午", "14:00", "17:00"),
    EVENING("晚上", "18:00", "21:00");

    companion object {
        // Picks the period whose start hour is closest to the item's start hour.
        fun from(item: GuideItem): DayPeriod {
            // Ties go to the earlier entry: "16:30" is 2 hours from both 14 and 18, giving
            // AFTERNOON. An unparsable hour counts as 0, giving MORNING.
            return entries.minByOrNull { period ->
                abs(
                    period.start.substringBefore(':').toInt() -
                        (item.startTime.substringBefore(':').toIntOrNull() ?: 0)
                )
            } ?: MORNING
        }
    }
}
