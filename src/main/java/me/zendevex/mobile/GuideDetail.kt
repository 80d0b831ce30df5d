/*
 * Serializable guide with its items, shares and total cost; absent fields decode as empty lists
 * and 0.0.
 */
package me.zendevex.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuideDetail(
    val guide: Guide,
    val items: List<GuideItem> = emptyList(),
    val totals: List<ExpenseShare> = emptyList(),
    @SerialName("total_cost") val totalCost: Double = 0.0,
)
