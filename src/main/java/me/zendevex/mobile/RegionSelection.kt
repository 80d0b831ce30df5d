/*
 * Holds one chosen region's names and codes as serializable text, from continent down to county;
 * every field has a default.
 */
package me.zendevex.mobile

import kotlinx.serialization.Serializable

@Serializable
data class RegionSelection(
    val continent: String = "",
    val continentCode: String = "",
    val country: String = "",
    val countryCode: String = "",
    val province: String = "",
    val city: String = "",
    val county: String = "",
)
