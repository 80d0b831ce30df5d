package me.zendevex.mobile

import kotlinx.serialization.Serializable

/**
 * One chat message; role is "user" or "assistant".
 */
@Serializable
data class GuideMessage(
    val role: String,
    val content: String,
)
