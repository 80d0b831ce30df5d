/*
 * Serializable pairing of a name with a Double amount, with no defaults.
 */
package me.zendevex.mobile

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseShare(
    val name: String,
    val amount: Double,
)
