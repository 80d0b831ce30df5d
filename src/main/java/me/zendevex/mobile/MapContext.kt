package me.zendevex.mobile

import kotlinx.serialization.Serializable

/**
 * What the web map page reports (camelCase keys): the region it shows.
 */
@Serializable
data class MapContext(
    val region: RegionSelection = RegionSelection(),
)
