package me.zendevex.mobile

import kotlinx.serialization.Serializable

/**
 * One row of /api/scenic-tree: a city and the centre the map focuses on.
 */
@Serializable
data class RegionRow(
    val country: String = "",
    val province: String = "",
    val city: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)
