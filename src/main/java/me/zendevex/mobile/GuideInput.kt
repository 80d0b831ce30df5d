/*
 * Serializable guide input; dates stay plain strings under snake_case keys, and every field is
 * required when decoding.
 */
package me.zendevex.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuideInput(
    val title: String,
    val members: List<String>,
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
)
