/*
 * Serializable record for one scheduled activity, whose fields map to snake_case JSON keys, with a
 * cost and the list of its bearers.
 */
package me.zendevex.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding can omit only locationName and note, which default to empty; the times stay raw strings
 * and are not parsed or validated here.
 */
@Serializable
data class GuideItemInput(
    @SerialName("day_no") val dayNo: Int,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String,
    val activity: String,
    @SerialName("location_name") val locationName: String = "",
    val cost: Int,
    @SerialName("cost_bearers") val costBearers: List<String>,
    val note: String = "",
    @SerialName("sort_order") val sortOrder: Int,
)
