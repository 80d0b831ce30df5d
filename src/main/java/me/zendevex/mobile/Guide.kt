package me.zendevex.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required; absent members and dates decode as empty.
 */
@Serializable
data class Guide(
    val id: Long,
    val title: String,
    val members: List<String> = emptyList(),
    @SerialName("start_date") val startDate: String = "",
    @SerialName("end_date") val endDate: String = "",
)
