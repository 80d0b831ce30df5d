/*
 * Holds one scheduled activity of a guide, read from snake_case JSON keys via
 * kotlinx.serialization; absent keys take the defaults, so a missing day_no gives day 1, 09:00 to
 * 11:00.
 */
package me.zendevex.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and guide_id have no default, so decoding fails when either key is missing.
 */
@Serializable
data class GuideItem(
    val id: Long,
    @SerialName("guide_id") val guideId: Long,
    @SerialName("day_no") val dayNo: Int = 1,
    @SerialName("start_time") val startTime: String = "09:00",
    @SerialName("end_time") val endTime: String = "11:00",
    val activity: String = "",
    @SerialName("location_name") val locationName: String = "",
    val cost: Double = 0.0,
    @SerialName("cost_bearers") val costBearers: List<String> = emptyList(),
    val note: String = "",
    @SerialName("sort_order") val sortOrder: Int = 0,
    val shares: List<ExpenseShare> = emptyList(),
    val images: List<String> = emptyList()
)
