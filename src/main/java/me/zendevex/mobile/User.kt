/*
 * The signed-in account as decoded from auth responses; id and email are required.
 */
package me.zendevex.mobile

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Long,
    val email: String,
)
