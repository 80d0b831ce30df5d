/*
 * Serializable chat reply pairing a GuideMessage with a GuideDetail; both fields are required,
 * since neither has a default.
 */
package me.zendevex.mobile

import kotlinx.serialization.Serializable

@Serializable
data class ChatResult(
    val message: GuideMessage,
    val detail: GuideDetail,
)
