/*
 * Serializable chat request pairing message text with a MapContext, stored under the key
 * map_context and defaulting when absent.
 */
package me.zendevex.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatInput(
    val content: String,
    @SerialName("map_context")
    val mapContext: MapContext = MapContext(),
)
