/*
 * Models one scenic spot as an immutable record that kotlinx.serialization decodes from JSON.
 */
package me.zendevex.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required: absent keys decode to empty strings, or 0.0 for lng and lat, and
 * the snake_case keys map to camelCase properties.
 */
@Serializable
data class ScenicSpot(
    val id: Long,
    val name: String,
    @SerialName("name_en") val nameEn: String = "",
    val level: String = "",
    @SerialName("category_cn") val categoryCN: String = "",
    val province: String = "",
    val city: String = "",
    val county: String = "",
    val address: String = "",
    val description: String = "",
    @SerialName("image_url") val imageURL: String = "",
    val lng: Double = 0.0,
    val lat: Double = 0.0,
)
