/*
 * Serializable savings summary whose fields all default to null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SavingsInfo(
    val savingsPercentage: Int? = null,
    val savedAmount: Double? = null,
    val currency: String? = null
)
